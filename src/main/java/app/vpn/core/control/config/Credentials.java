/*
 * Holds the user name and password that the transport signs in with, and sends them across the
 * Binder as two strings. When connectWith gets no credentials, VpnController builds them from the
 * carrier and the token.
 */
package app.vpn.core.control.config;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * What the VPN server signs in with.
 */
public class Credentials implements Parcelable {

    public final String username;
    public final String password;

    public Credentials(String username, String password) {
        this.username = username;
        this.password = password;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(username);
        dest.writeString(password);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<Credentials> CREATOR = new Creator<Credentials>() {
        @Override
        public Credentials createFromParcel(Parcel in) {
            // Reads the user name first and the password second, matching the write order; Java
            // evaluates the arguments left to right.
            return new Credentials(in.readString(), in.readString());
        }

        @Override
        public Credentials[] newArray(int size) {
            return new Credentials[size];
        }
    };
}
