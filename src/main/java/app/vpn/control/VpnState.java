/*
 * Lists the VPN states and sends each one across the Binder as its ordinal, which CREATOR maps
 * back through values(). Both sides index the same array, so reordering or inserting constants
 * changes what a sent number means.
 */
package app.vpn.control;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * State of the VPN, passed through the Binder as its ordinal.
 */
public enum VpnState implements Parcelable {
    IDLE, CONNECTING, CONNECTED, ERROR;

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(ordinal());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<VpnState> CREATOR = new Creator<VpnState>() {
        @Override
        public VpnState createFromParcel(Parcel in) {
            // The number read indexes the declaration order: 2 reads as CONNECTED.
            return values()[in.readInt()];
        }

        @Override
        public VpnState[] newArray(int size) {
            return new VpnState[size];
        }
    };
}
