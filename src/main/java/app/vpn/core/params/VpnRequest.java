package app.vpn.core.params;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A client's request to start the VPN.
 */
public class VpnRequest implements Parcelable {

    /** Why the VPN is started; kept in the session. */
    public final String reason;

    /**
     * reason may be null, as it is when startVpn gets no request. writeString and readString keep
     * the null.
     */
    public VpnRequest(String reason) {
        this.reason = reason;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(reason);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<VpnRequest> CREATOR = new Creator<VpnRequest>() {
        @Override
        public VpnRequest createFromParcel(Parcel in) {
            // The single string read matches the single string written.
            return new VpnRequest(in.readString());
        }

        @Override
        public VpnRequest[] newArray(int size) {
            return new VpnRequest[size];
        }
    };
}
