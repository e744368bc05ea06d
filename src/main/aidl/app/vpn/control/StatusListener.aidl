package app.vpn.control;

import app.vpn.control.VpnState;

interface StatusListener {
    void onStatusChanged(in VpnState state);
}
