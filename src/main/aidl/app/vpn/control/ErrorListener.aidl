package app.vpn.control;

interface ErrorListener {
    void onError(int code, String message);
}
