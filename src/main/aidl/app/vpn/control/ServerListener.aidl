package app.vpn.control;

interface ServerListener {
    void onServerChanged(String serverName);
}
