/*
 * Holds the session, the tunnel and the VPN state, and does the work that VpnControlServiceImpl
 * queues on its executor. connectWith or connect opens a session, startVpn uses it to bring the
 * transport up and starts a once-a-second traffic poll, and stopVpn, disconnect and resetState
 * take things down to different depths. Each change of state, server, traffic or error is pushed
 * back to the service's listeners, and the outcome also goes to an OptionalCallback. Because every
 * change runs on the one executor thread, the fields need no locking among these methods.
 */
package app.vpn.control;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;

import java.io.IOException;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import app.vpn.core.callback.OptionalCallback;
import app.vpn.core.control.config.Credentials;
import app.vpn.core.control.config.ServerConfig;
import app.vpn.core.params.VpnRequest;
import app.vpn.core.params.VpnSettings;
import app.vpn.core.transport.VpnTransport;

/**
 * The session, the tunnel and the state behind VpnControlServiceImpl. What changes them runs on its executor.
 */
class VpnController {

    /**
     * The codes that getStatusCode, error listeners and callbacks report: 0 success, 1 empty
     * carrier or token, 2 no session or held token, 3 transport failure.
     */
    static final int STATUS_OK = 0;
    static final int STATUS_INVALID_ARGUMENTS = 1;
    static final int STATUS_NO_SESSION = 2;
    static final int STATUS_CONNECTION_FAILED = 3;

    /**
     * This is package-visible so that tests in this package can drive traffic through it.
     */
    final VpnTransport transport = new VpnTransport();

    private final Context context;
    private final VpnControlServiceImpl service;

    /**
     * A non-null carrierId marks an open session; startVpn and getSessionInfo both test it.
     */
    private String carrierId;
    private String token;
    private Credentials credentials;
    private Bundle config;
    private String reason;
    private Bundle options;
    private VpnSettings settings;
    /**
     * startVpn reports to this callback; it stays EMPTY until setConnectCallback sets one.
     */
    private OptionalCallback connectCallback = OptionalCallback.EMPTY;

    private VpnState state = VpnState.IDLE;
    private int statusCode = STATUS_OK;
    private ServerConfig serverConfig;
    private ScheduledFuture<?> trafficPoll;
    private TrafficStats lastTraffic;

    VpnController(Context context, VpnControlServiceImpl service) {
        this.context = context;
        this.service = service;
    }

    void connectWith(String carrierId, String token, Credentials credentials, Bundle config,
                     OptionalCallback callback) {
        // TextUtils.isEmpty treats null and "" alike, so either one fails with
        // STATUS_INVALID_ARGUMENTS and leaves any held session unchanged.
        if (TextUtils.isEmpty(carrierId) || TextUtils.isEmpty(token)) {
            fail(STATUS_INVALID_ARGUMENTS, "A carrier and a token are needed", callback);
            return;
        }
        this.carrierId = carrierId;
        this.token = token;
        // Without explicit credentials, the carrier becomes the user name and the token the
        // password.
        this.credentials = credentials != null ? credentials : new Credentials(carrierId, token);
        this.config = config;
        statusCode = STATUS_OK;
        callback.onSuccess();
    }

    /**
     * This reuses the held token, credentials and config and changes only the carrier; after
     * connectWith with user credentials, connect("other") still signs in with those credentials.
     */
    void connect(String carrier, OptionalCallback callback) {
        if (token == null) {
            fail(STATUS_NO_SESSION, "No token is held", callback);
            return;
        }
        connectWith(carrier, token, credentials, config, callback);
    }

    void setConnectCallback(OptionalCallback callback) {
        connectCallback = callback;
    }

    void setOptions(Bundle options) {
        this.options = options;
    }

    void applySettings(VpnSettings settings) {
        this.settings = settings;
    }

    void startVpn(VpnRequest request, String groupName, String countryCode, String locationHint) {
        // The check covers carrierId only, so a failed connectWith leaves no session behind and
        // this fails with STATUS_NO_SESSION.
        if (carrierId == null) {
            setState(VpnState.ERROR);
            fail(STATUS_NO_SESSION, "No session is open", connectCallback);
            return;
        }
        // CONNECTING is broadcast before the transport call, so listeners see it even when the
        // connection then fails.
        setState(VpnState.CONNECTING);
        try {
            String serverName = transport.connect(groupName, countryCode, locationHint, credentials);
            serverConfig = new ServerConfig(serverName, countryCode, credentials);
            reason = request != null ? request.reason : null;
            statusCode = STATUS_OK;
            lastTraffic = new TrafficStats(0, 0);
            // The poll is first run 1 s after connecting and then every second, on the same
            // executor, so it never runs alongside startVpn or stopVpn.
            trafficPoll = service.executor.scheduleAtFixedRate(this::pollTraffic, 1, 1, TimeUnit.SECONDS);
            // Listeners hear CONNECTED, then the server name, and only then does the connect
            // callback get a SessionInfo that already holds that server.
            setState(VpnState.CONNECTED);
            service.notifyServer(serverName);
            connectCallback.onSuccess();
        } catch (IOException e) {
            // On failure serverConfig keeps its earlier value, which is null after a stopVpn or on
            // a fresh controller.
            setState(VpnState.ERROR);
            fail(STATUS_CONNECTION_FAILED, e.getMessage(), connectCallback);
        }
    }

    void stopVpn() {
        if (trafficPoll != null) {
            // cancel(false) does not interrupt a poll that is running; clearing the field makes a
            // second stopVpn skip this.
            trafficPoll.cancel(false);
            trafficPoll = null;
        }
        transport.disconnect();
        // Only the tunnel is dropped here: the session fields survive, so startVpn can run again
        // without connect.
        serverConfig = null;
        setState(VpnState.IDLE);
    }

    /**
     * Unlike stopVpn, this also ends the session, so afterwards getSessionInfo returns null and
     * startVpn fails with STATUS_NO_SESSION.
     */
    void disconnect() {
        stopVpn();
        carrierId = null;
        token = null;
        credentials = null;
        config = null;
        reason = null;
    }

    /**
     * This leaves the session open and clears only the tunnel and the last error code.
     */
    void resetState() {
        stopVpn();
        statusCode = STATUS_OK;
    }

    VpnState getState() {
        return state;
    }

    int getStatusCode() {
        return statusCode;
    }

    ServerConfig getCredentials() {
        return serverConfig;
    }

    String getServerName() {
        return serverConfig != null ? serverConfig.serverName : null;
    }

    /**
     * Builds a new Bundle on each call, so changes the client makes to it never reach config or
     * options.
     */
    SessionInfo getSessionInfo() {
        if (carrierId == null) {
            return null;
        }
        Bundle merged = new Bundle();
        if (config != null) {
            merged.putAll(config);
        }
        if (options != null) {
            // putAll runs after config, so an option wins on a shared key: config mode=app and
            // options mode=option merge to mode=option.
            merged.putAll(options);
        }
        String countryCode = serverConfig != null ? serverConfig.countryCode : null;
        return new SessionInfo(carrierId, reason, getServerName(), countryCode, merged);
    }

    long getBytesTransferred() {
        return transport.bytesIn() + transport.bytesOut();
    }

    TrafficStats getTrafficStats() {
        // Null whenever no tunnel is up, which a Binder reply marks as 0 before any fields.
        return serverConfig != null ? new TrafficStats(transport.bytesIn(), transport.bytesOut()) : null;
    }

    boolean isEnabled(int uid) {
        // No app is tunneled while the state is anything but CONNECTED.
        if (state != VpnState.CONNECTED) {
            return false;
        }
        String[] packages = context.getPackageManager().getPackagesForUid(uid);
        // With no settings applied, or no packages known for the uid, every uid is tunneled.
        // Otherwise one bypassed package is enough to exclude a uid that is shared by several
        // packages.
        if (packages != null && settings != null) {
            for (String packageName : packages) {
                if (settings.bypassPackages.contains(packageName)) {
                    return false;
                }
            }
        }
        return true;
    }

    int getUidForPackage(String packageName) {
        try {
            return context.getPackageManager().getApplicationInfo(packageName, 0).uid;
        } catch (PackageManager.NameNotFoundException e) {
            // -1 marks a package the package manager does not know.
            return -1;
        }
    }

    private void pollTraffic() {
        TrafficStats traffic = getTrafficStats();
        // A listener is told only when a count changes: 100/20 followed by another 100/20 sends
        // one event.
        if (traffic.bytesIn != lastTraffic.bytesIn || traffic.bytesOut != lastTraffic.bytesOut) {
            lastTraffic = traffic;
            service.notifyTraffic(traffic.bytesIn, traffic.bytesOut);
        }
    }

    private void setState(VpnState state) {
        this.state = state;
        service.notifyStatus(state);
    }

    /**
     * The code is set before anyone is told, so a listener or callback that calls getStatusCode
     * already sees it; listeners hear before the callback does.
     */
    private void fail(int code, String message, OptionalCallback callback) {
        statusCode = code;
        service.notifyError(code, message);
        callback.onError(code, message);
    }
}
