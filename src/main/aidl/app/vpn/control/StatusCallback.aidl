package app.vpn.control;

interface StatusCallback {
    void onStatus(int code);
}
