package app.vpn.control;

import app.vpn.control.SessionInfo;

interface ConnectCallback {
    void onConnected(in SessionInfo info);
    void onError(int code, String message);
}
