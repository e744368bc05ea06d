package app.vpn.control;

interface TrafficListener {
    void onTrafficUpdate(long bytesIn, long bytesOut);
}
