/*
 * STAND-IN, not the real transport: the VPN tunnel (a device) and the provider's VPN servers can't be had here.
 * It "reaches" a server named after the location it is asked for, fails where no country is given,
 * and counts only the traffic that carry() says the tunnel moved.
 */
package app.vpn.core.transport;

import java.io.IOException;
import java.util.Locale;

import app.vpn.core.control.config.Credentials;

public class VpnTransport {

    private long bytesIn;
    private long bytesOut;

    /** Brings the tunnel up and returns the name of the server it reached for that location. */
    public synchronized String connect(String groupName, String countryCode, String locationHint,
                                       Credentials credentials) throws IOException {
        if (countryCode == null || countryCode.isEmpty()) {
            throw new IOException("No server for that location");
        }
        bytesIn = 0;
        bytesOut = 0;
        String server = countryCode.toLowerCase(Locale.ROOT) + (locationHint != null ? "-" + locationHint : "");
        return groupName != null ? server + "." + groupName : server;
    }

    public synchronized void disconnect() {
        bytesIn = 0;
        bytesOut = 0;
    }

    public synchronized long bytesIn() {
        return bytesIn;
    }

    public synchronized long bytesOut() {
        return bytesOut;
    }

    /** The traffic the tunnel moved; only a test calls it. */
    public synchronized void carry(long in, long out) {
        bytesIn += in;
        bytesOut += out;
    }
}
