/*
 * Carries an open session across the Binder as four strings and a Bundle.
 * VpnController.getSessionInfo builds it, and the client reads it back through CREATOR. A Parcel
 * holds no field names, so writeToParcel and createFromParcel must keep the same field order.
 */
package app.vpn.control;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * The session a client opened with connect, and the server it is on.
 */
public class SessionInfo implements Parcelable {

    public final String carrierId;
    /**
     * Taken from the VpnRequest of the last successful startVpn; null when that request was null.
     */
    public final String reason;
    /**
     * Null until a tunnel is up, because getSessionInfo reads both from the ServerConfig.
     */
    public final String serverName;
    public final String countryCode;
    /** The application config of connect, with the options of setOptions over it. */
    public final Bundle config;

    public SessionInfo(String carrierId, String reason, String serverName, String countryCode, Bundle config) {
        this.carrierId = carrierId;
        this.reason = reason;
        this.serverName = serverName;
        this.countryCode = countryCode;
        this.config = config;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(carrierId);
        dest.writeString(reason);
        dest.writeString(serverName);
        dest.writeString(countryCode);
        dest.writeBundle(config);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<SessionInfo> CREATOR = new Creator<SessionInfo>() {
        @Override
        public SessionInfo createFromParcel(Parcel in) {
            // Java evaluates arguments left to right, so these reads match the write order:
            // carrierId, reason, serverName, countryCode, config.
            return new SessionInfo(in.readString(), in.readString(), in.readString(), in.readString(), in.readBundle());
        }

        @Override
        public SessionInfo[] newArray(int size) {
            return new SessionInfo[size];
        }
    };
}
