/*
 * Tests the service the way a client does: methods with a proxy go through VpnControlStubProxy,
 * and the rest are hand-built transactions sent through call. Listener and callback stubs turn
 * each notification into a string on a queue, which next reads in arrival order. Because work runs
 * on the service's executor, a test either waits for the events it expects or calls settle before
 * reading state.
 */
package app.vpn.control;

import static app.vpn.control.VpnControlService.VpnControlStub.VpnControlStubProxy.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import app.vpn.control.VpnControlService.VpnControlStub.VpnControlStubProxy;
import app.vpn.core.control.config.Credentials;
import app.vpn.core.params.VpnRequest;
import app.vpn.core.params.VpnSettings;

/**
 * Drives the service as a client app does: through the Binder that AppVpnService hands out, with real Parcels.
 */
@RunWith(RobolectricTestRunner.class)
public class VpnControlServiceTest {

    /**
     * Keeps the Robolectric controller so that a test can run onDestroy on the real service.
     */
    private ServiceController<AppVpnService> host;
    private IBinder binder;
    /**
     * The same object as binder, cast so that tests can reach its executor and controller.
     */
    private VpnControlServiceImpl service;
    private VpnControlService vpn;
    /**
     * Notifications come from the executor thread, so they pass through a blocking queue that next
     * can wait on.
     */
    private final BlockingQueue<String> events = new LinkedBlockingQueue<>();

    private final ConnectCallback connectCallback = new ConnectCallback.Stub() {
        @Override
        public void onConnected(SessionInfo info) {
            // The server name is null whenever no tunnel is up, as in
            // connectOpensSessionInEachForm.
            events.add("connected " + info.carrierId + " " + info.serverName);
        }

        @Override
        public void onError(int code, String message) {
            events.add("connect error " + code);
        }
    };
    private final StatusCallback statusCallback = new StatusCallback.Stub() {
        @Override
        public void onStatus(int code) {
            events.add("status " + code);
        }
    };
    private final ServerListener serverListener = new ServerListener.Stub() {
        @Override
        public void onServerChanged(String serverName) {
            events.add("server " + serverName);
        }
    };
    private final TrafficListener trafficListener = new TrafficListener.Stub() {
        @Override
        public void onTrafficUpdate(long bytesIn, long bytesOut) {
            events.add("traffic " + bytesIn + "/" + bytesOut);
        }
    };
    private final StatusListener statusListener = new StatusListener.Stub() {
        @Override
        public void onStatusChanged(VpnState state) {
            events.add("state " + state);
        }
    };
    private final ErrorListener errorListener = new ErrorListener.Stub() {
        @Override
        public void onError(int code, String message) {
            events.add("error " + code);
        }
    };

    @Before
    public void bind() {
        // create runs onCreate, which builds the VpnControlServiceImpl that onBind then hands out.
        host = Robolectric.buildService(AppVpnService.class).create();
        binder = host.get().onBind(new Intent());
        service = (VpnControlServiceImpl) binder;
        vpn = new VpnControlStubProxy(binder);
    }

    @Test
    public void connectOpensSessionInEachForm() throws Exception {
        Bundle config = new Bundle();
        config.putString("app", "1");
        vpn.connect("carrier", "token", config, connectCallback);
        // No tunnel is up yet, so the session carries no server name.
        assertEquals("connected carrier null", next());
        assertEquals("1", vpn.getSessionInfo().config.getString("app"));

        call(TRANSACTION_connectWithCredentials, data -> {
            data.writeString("carrier");
            data.writeString("token");
            // 1 marks non-null credentials; the 0 that follows marks a null config Bundle.
            data.writeInt(1);
            new Credentials("user", "secret").writeToParcel(data, 0);
            data.writeInt(0);
            data.writeStrongBinder(connectCallback.asBinder());
        });
        assertEquals("connected carrier null", next());

        call(TRANSACTION_connect, data -> {
            data.writeString("other");
            data.writeStrongBinder(statusCallback.asBinder());
        });
        // The status callback reports the code the work left, 0 after a successful connect.
        assertEquals("status 0", next());
        vpn.startVpn(new VpnRequest("test"), null, "DE", null);
        settle();
        // connect changed only the carrier and kept the credentials from connectWithCredentials,
        // so the tunnel signed in with them.
        assertEquals("other", vpn.getSessionInfo().carrierId);
        assertEquals("user", vpn.getCredentials().credentials.username);
        assertEquals("secret", vpn.getCredentials().credentials.password);
    }

    @Test
    public void startAndStopVpn() throws Exception {
        vpn.addStatusListener(statusListener);
        // Set once, this callback receives the result of every later startVpn, even though connect
        // is given no callback.
        call(TRANSACTION_setConnectCallback, data -> data.writeStrongBinder(connectCallback.asBinder()));
        vpn.connect("carrier", "token", null, null);
        vpn.startVpn(new VpnRequest("user asked"), "premium", "DE", "berlin");
        assertEquals("state CONNECTING", next());
        assertEquals("state CONNECTED", next());
        // The server name is whatever the transport returned for group premium, country DE and
        // hint berlin.
        assertEquals("connected carrier de-berlin.premium", next());
        assertEquals(VpnState.CONNECTED, vpn.getState());

        vpn.stopVpn();
        assertEquals("state IDLE", next());
        assertEquals(VpnState.IDLE, vpn.getState());
        // stopVpn drops only the tunnel, so the session is still there.
        assertEquals("carrier", vpn.getSessionInfo().carrierId);

        vpn.startVpn(null, null, "DE", null);
        settle();
        // Clears the events from the restart, so that the next event read is the one forceStop
        // causes.
        events.clear();
        call(TRANSACTION_forceStop, data -> { });
        assertEquals("state IDLE", next());
        // Unlike stopVpn, forceStop also ends the session.
        assertNull(vpn.getSessionInfo());
        assertNull(vpn.getCredentials());

        vpn.connect("carrier", "token", null, null);
        vpn.startVpn(null, null, "DE", null);
        settle();
        host.destroy();
        // destroy queues a stop and then shuts the executor down; termination within 5 s shows the
        // queued work ran and the thread ended.
        assertTrue(service.executor.awaitTermination(5, TimeUnit.SECONDS));
        assertEquals(VpnState.IDLE, vpn.getState());
    }

    @Test
    public void stateAndSessionShowServerInUse() throws Exception {
        assertNull(vpn.getSessionInfo());
        vpn.connect("carrier", "token", null, null);
        vpn.startVpn(new VpnRequest("user asked"), null, "DE", null);
        settle();
        assertEquals(VpnState.CONNECTED, vpn.getState());
        // The reply is read right after readException, where the result starts.
        assertEquals(0, call(TRANSACTION_getStatusCode, data -> { }).readInt());
        assertEquals("de", call(TRANSACTION_getServerName, data -> { }).readString());
        // With no group, the server name comes from the transport alone, while the country code is
        // the one passed to startVpn.
        assertEquals("de", vpn.getCredentials().serverName);
        assertEquals("DE", vpn.getCredentials().countryCode);
        // connect was given no credentials, so the carrier and token were used as user name and
        // password.
        assertEquals("carrier", vpn.getCredentials().credentials.username);
        assertEquals("token", vpn.getCredentials().credentials.password);
        SessionInfo info = vpn.getSessionInfo();
        assertEquals("user asked", info.reason);
        assertEquals("de", info.serverName);
        assertEquals("DE", info.countryCode);

        vpn.stopVpn();
        settle();
        assertNull(call(TRANSACTION_getServerName, data -> { }).readString());
        assertNull(vpn.getCredentials());
    }

    @Test
    public void trafficIsCountedAndTold() throws Exception {
        // 0 marks a null result: no tunnel is up, so there are no stats.
        assertEquals(0, call(TRANSACTION_getTrafficStats, data -> { }).readInt());
        vpn.addTrafficListener(trafficListener);
        vpn.connect("carrier", "token", null, null);
        vpn.startVpn(null, null, "DE", null);
        settle();
        service.controller.transport.carry(100, 20);

        // 100 in plus 20 out is 120.
        assertEquals(120, call(TRANSACTION_getBytesTransferred, data -> { }).readLong());
        Parcel stats = call(TRANSACTION_getTrafficStats, data -> { });
        // 1 marks a non-null result, followed by the in count and then the out count.
        assertEquals(1, stats.readInt());
        assertEquals(100, stats.readLong());
        assertEquals(20, stats.readLong());
        // The poll runs 1 s after connecting, and next waits up to 5 s for it.
        assertEquals("traffic 100/20", next());

        vpn.stopVpn();
        settle();
        // The test expects the transport counters to be back at 0 once the tunnel is down.
        assertEquals(0, call(TRANSACTION_getBytesTransferred, data -> { }).readLong());
    }

    @Test
    public void listenersAreToldUntilRemoved() throws Exception {
        vpn.addServerListener(serverListener);
        vpn.addTrafficListener(trafficListener);
        vpn.addStatusListener(statusListener);
        vpn.addErrorListener(errorListener);
        vpn.startVpn(null, null, "DE", null);
        // startVpn without a session broadcasts ERROR first and then the error, in the order the
        // controller's setState and fail run.
        assertEquals("state ERROR", next());
        assertEquals("error " + VpnController.STATUS_NO_SESSION, next());
        vpn.connect("carrier", "token", null, null);
        vpn.startVpn(null, null, "DE", null);
        assertEquals("state CONNECTING", next());
        assertEquals("state CONNECTED", next());
        // connect itself tells no listener; the first events after it come from startVpn.
        assertEquals("server de", next());
        service.controller.transport.carry(1, 2);
        assertEquals("traffic 1/2", next());

        vpn.removeServerListener(serverListener);
        vpn.removeTrafficListener(trafficListener);
        vpn.removeStatusListener(statusListener);
        vpn.removeErrorListener(errorListener);
        vpn.stopVpn();
        // This start fails because no country is given, which would have produced ERROR and an
        // error event if any listener were still registered.
        vpn.startVpn(null, null, null, null);
        vpn.startVpn(null, null, "DE", null);
        settle();
        service.controller.transport.carry(1, 2);
        // Waits 1.5 s, longer than the 1 s poll period, so a traffic listener that was still
        // registered would have been told.
        assertNull(events.poll(1500, TimeUnit.MILLISECONDS));
    }

    @Test
    public void settingsAndOptionsApply() throws Exception {
        installPackage("com.bypassed", 10001);
        installPackage("com.tunneled", 10002);
        call(TRANSACTION_applySettings, data -> {
            data.writeInt(1);
            // 1 marks a non-null VpnSettings, as the transaction expects.
            new VpnSettings(Arrays.asList("com.bypassed")).writeToParcel(data, 0);
        });
        Bundle config = new Bundle();
        config.putString("app", "1");
        config.putString("mode", "app");
        vpn.connect("carrier", "token", config, null);
        Bundle options = new Bundle();
        options.putString("mode", "option");
        call(TRANSACTION_setOptions, data -> {
            data.writeInt(1);
            options.writeToParcel(data, 0);
        });
        vpn.startVpn(null, null, "DE", null);
        settle();

        Bundle seen = vpn.getSessionInfo().config;
        assertEquals("1", seen.getString("app"));
        // The option overrides the config's value for mode, while the app key from config survives
        // the merge.
        assertEquals("option", seen.getString("mode"));
        // uid 10001 owns only the bypassed package, so it stays off the VPN; 10002 does not.
        assertFalse(vpn.isEnabled(10001));
        assertTrue(vpn.isEnabled(10002));
    }

    @Test
    public void perAppUidAndTunnel() throws Exception {
        installPackage("com.tunneled", 10002);
        assertEquals(10002, call(TRANSACTION_getUidForPackage, data -> data.writeString("com.tunneled")).readInt());
        // A package unknown to the package manager yields -1.
        assertEquals(-1, call(TRANSACTION_getUidForPackage, data -> data.writeString("com.absent")).readInt());
        // Before a tunnel is up, isEnabled is false for every uid.
        assertFalse(vpn.isEnabled(10002));
        vpn.connect("carrier", "token", null, null);
        vpn.startVpn(null, null, "DE", null);
        settle();
        assertTrue(vpn.isEnabled(10002));
    }

    @Test
    public void connectFailsWithoutCarrierTokenOrHeldSession() throws Exception {
        vpn.addErrorListener(errorListener);
        vpn.connect("", "token", null, connectCallback);
        assertEquals("error " + VpnController.STATUS_INVALID_ARGUMENTS, next());
        // fail tells error listeners before the callback, so the two events arrive in this order.
        assertEquals("connect error " + VpnController.STATUS_INVALID_ARGUMENTS, next());
        vpn.connect("carrier", null, null, connectCallback);
        assertEquals("error " + VpnController.STATUS_INVALID_ARGUMENTS, next());
        assertEquals("connect error " + VpnController.STATUS_INVALID_ARGUMENTS, next());
        // Both failures left no session behind.
        assertNull(vpn.getSessionInfo());

        call(TRANSACTION_connect, data -> {
            data.writeString("carrier");
            data.writeStrongBinder(statusCallback.asBinder());
        });
        // No token is held, so this connect fails before any argument check.
        assertEquals("error " + VpnController.STATUS_NO_SESSION, next());
        assertEquals("status " + VpnController.STATUS_NO_SESSION, next());
        assertEquals(VpnController.STATUS_NO_SESSION, call(TRANSACTION_getStatusCode, data -> { }).readInt());
    }

    @Test
    public void startFailsWithoutSessionOrCountryAndResetClears() throws Exception {
        call(TRANSACTION_setConnectCallback, data -> data.writeStrongBinder(connectCallback.asBinder()));
        vpn.startVpn(null, null, "DE", null);
        // The callback set through setConnectCallback receives startVpn's failure, because no
        // session is open.
        assertEquals("connect error " + VpnController.STATUS_NO_SESSION, next());
        assertEquals(VpnState.ERROR, vpn.getState());

        vpn.connect("carrier", "token", null, null);
        vpn.startVpn(null, null, null, null);
        // The test expects the transport to fail without a country, which the controller reports
        // as STATUS_CONNECTION_FAILED.
        assertEquals("connect error " + VpnController.STATUS_CONNECTION_FAILED, next());
        assertEquals(VpnState.ERROR, vpn.getState());
        // No ServerConfig is set when startVpn fails and none was held before.
        assertNull(vpn.getCredentials());
        assertEquals(VpnController.STATUS_CONNECTION_FAILED, call(TRANSACTION_getStatusCode, data -> { }).readInt());

        call(TRANSACTION_reset, data -> { });
        settle();
        // reset brings the tunnel down and clears the error code, returning to IDLE and 0.
        assertEquals(VpnState.IDLE, vpn.getState());
        assertEquals(0, call(TRANSACTION_getStatusCode, data -> { }).readInt());
    }

    private Parcel call(int code, Consumer<Parcel> args) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        // A stub checks the interface token first, so it must come before the arguments.
        data.writeInterfaceToken(binder.getInterfaceDescriptor());
        args.accept(data);
        binder.transact(code, data, reply, 0);
        data.recycle();
        // This rethrows any exception the service wrote, and leaves the reply positioned at the
        // result for the caller to read.
        reply.readException();
        return reply;
    }

    private String next() throws InterruptedException {
        // Returns null after 5 s instead of blocking, so a missing event fails an assertion rather
        // than hanging the test.
        return events.poll(5, TimeUnit.SECONDS);
    }

    private void settle() throws Exception {
        // The executor has one thread and runs tasks in order, so once this empty task finishes,
        // all work queued before it has finished too.
        service.executor.submit(() -> { }).get(5, TimeUnit.SECONDS);
    }

    private void installPackage(String packageName, int uid) {
        PackageManager packageManager = RuntimeEnvironment.getApplication().getPackageManager();
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new android.content.pm.ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.uid = uid;
        // Registers both the package and its uid mapping, so getApplicationInfo and
        // getPackagesForUid both find it.
        shadowOf(packageManager).installPackage(info);
        shadowOf(packageManager).setPackagesForUid(uid, packageName);
    }
}
