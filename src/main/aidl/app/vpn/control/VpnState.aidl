package app.vpn.control;

parcelable VpnState;
