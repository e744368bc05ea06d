package app.vpn.control;

/**
 * Bytes the tunnel moved since it came up.
 */
public class TrafficStats {

    public final long bytesIn;
    public final long bytesOut;

    /**
     * These are running totals from the transport, not deltas between polls.
     */
    public TrafficStats(long bytesIn, long bytesOut) {
        this.bytesIn = bytesIn;
        this.bytesOut = bytesOut;
    }
}
