/*
 * Carries the list of packages that VpnController.isEnabled treats as off the VPN, and sends it
 * across the Binder as a string list. A uid counts as bypassed when any of its packages is in the
 * list.
 */
package app.vpn.core.params;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

/**
 * Settings a client applies to the VPN.
 */
public class VpnSettings implements Parcelable {

    /** Packages whose traffic stays off the VPN. */
    public final List<String> bypassPackages;

    public VpnSettings(List<String> bypassPackages) {
        this.bypassPackages = bypassPackages;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeStringList(bypassPackages);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<VpnSettings> CREATOR = new Creator<VpnSettings>() {
        @Override
        public VpnSettings createFromParcel(Parcel in) {
            // createStringArrayList reads back the list that writeStringList wrote, keeping its
            // order and duplicates.
            return new VpnSettings(in.createStringArrayList());
        }

        @Override
        public VpnSettings[] newArray(int size) {
            return new VpnSettings[size];
        }
    };
}
