/*
 * Describes the server a running tunnel uses: its name, its country and the credentials it signed
 * in with. startVpn builds one, stopVpn clears it, and getCredentials returns it to clients. A
 * null value means no tunnel is up.
 */
package app.vpn.core.control.config;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The VPN server in use and how it was signed in to.
 */
public class ServerConfig implements Parcelable {

    public final String serverName;
    public final String countryCode;
    public final Credentials credentials;

    public ServerConfig(String serverName, String countryCode, Credentials credentials) {
        this.serverName = serverName;
        this.countryCode = countryCode;
        this.credentials = credentials;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(serverName);
        dest.writeString(countryCode);
        // writeTypedObject writes a presence marker before the object, so null credentials still
        // round-trip.
        dest.writeTypedObject(credentials, flags);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<ServerConfig> CREATOR = new Creator<ServerConfig>() {
        @Override
        public ServerConfig createFromParcel(Parcel in) {
            // readTypedObject reads the marker that writeTypedObject wrote and returns null when
            // the credentials were absent.
            return new ServerConfig(in.readString(), in.readString(), in.readTypedObject(Credentials.CREATOR));
        }

        @Override
        public ServerConfig[] newArray(int size) {
            return new ServerConfig[size];
        }
    };
}
