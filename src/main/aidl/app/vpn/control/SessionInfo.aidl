package app.vpn.control;

parcelable SessionInfo;
