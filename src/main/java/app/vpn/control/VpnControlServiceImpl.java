/*
 * Implements the Binder interface by queuing state-changing calls on one executor thread, where
 * VpnController does the work. Queries such as getState and getSessionInfo read the controller
 * straight from the calling thread. The controller calls back into notifyServer, notifyTraffic,
 * notifyStatus and notifyError, which fan out to the four listener lists. Client callbacks are
 * wrapped as OptionalCallback so that the controller reports results the same way whether or not a
 * client asked for them.
 */
package app.vpn.control;

import android.content.Context;
import android.os.Bundle;
import android.os.IInterface;
import android.os.RemoteCallbackList;
import android.os.RemoteException;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import app.vpn.core.callback.OptionalCallback;
import app.vpn.core.control.config.Credentials;
import app.vpn.core.control.config.ServerConfig;
import app.vpn.core.params.VpnRequest;

/**
 * The service that client apps drive through the Binder. Work that changes state runs on one thread, the executor.
 */
public class VpnControlServiceImpl extends VpnControlService.VpnControlStub {

    /**
     * Because there is one thread and tasks run in order, connect, startVpn, stopVpn and the
     * periodic traffic poll never overlap, and a task submitted later runs only after every
     * earlier one.
     */
    final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();
    final VpnController controller;

    /**
     * RemoteCallbackList keys each listener by its Binder, so registering the same listener twice
     * keeps one entry. It also drops a listener once its process dies.
     */
    private final RemoteCallbackList<ServerListener> serverListeners = new RemoteCallbackList<>();
    private final RemoteCallbackList<TrafficListener> trafficListeners = new RemoteCallbackList<>();
    private final RemoteCallbackList<StatusListener> statusListeners = new RemoteCallbackList<>();
    private final RemoteCallbackList<ErrorListener> errorListeners = new RemoteCallbackList<>();

    public VpnControlServiceImpl(Context context) {
        controller = new VpnController(context, this);
    }

    @Override
    public void startVpn(VpnRequest req, String groupName, String countryCode, String locationHint) {
        // This returns before the work is done, and the result reaches the client only through
        // listeners or the connect callback.
        executor.execute(() -> controller.startVpn(req, groupName, countryCode, locationHint));
    }

    @Override
    public void addServerListener(ServerListener listener) {
        serverListeners.register(listener);
    }

    @Override
    public void addTrafficListener(TrafficListener listener) {
        trafficListeners.register(listener);
    }

    @Override
    public void addStatusListener(StatusListener listener) {
        statusListeners.register(listener);
    }

    @Override
    public void addErrorListener(ErrorListener listener) {
        errorListeners.register(listener);
    }

    @Override
    public void connect(String carrierId, String token, Bundle applicationConfig, ConnectCallback callback) {
        // The controller calls its callback without a null check, so a missing client callback is
        // replaced by the no-op EMPTY.
        OptionalCallback optionalCallback = callback != null
                ? new ConnectCallbackWrapper(this, callback) : OptionalCallback.EMPTY;
        executor.execute(() -> connectWith(carrierId, token, null, applicationConfig, optionalCallback));
    }

    @Override
    public void stopVpn() {
        executor.execute(controller::stopVpn);
    }

    @Override
    public void removeServerListener(ServerListener listener) {
        serverListeners.unregister(listener);
    }

    @Override
    public void removeTrafficListener(TrafficListener listener) {
        trafficListeners.unregister(listener);
    }

    @Override
    public void removeStatusListener(StatusListener listener) {
        statusListeners.unregister(listener);
    }

    @Override
    public void removeErrorListener(ErrorListener listener) {
        errorListeners.unregister(listener);
    }

    @Override
    public VpnState getState() {
        // This reads the controller on the Binder thread without waiting for queued work, so right
        // after startVpn it can still return the earlier state.
        return controller.getState();
    }

    @Override
    public ServerConfig getCredentials() {
        return controller.getCredentials();
    }

    @Override
    public SessionInfo getSessionInfo() {
        return controller.getSessionInfo();
    }

    @Override
    public boolean isEnabled(int uid) {
        return controller.isEnabled(uid);
    }

    void setOptions(Bundle options) {
        controller.setOptions(options);
    }

    /**
     * The controller does the work directly, with no executor hop, so callers are expected to
     * already be on the executor.
     */
    void connectWith(String carrierId, String token, Credentials credentials, Bundle config,
                     OptionalCallback callback) {
        controller.connectWith(carrierId, token, credentials, config, callback);
    }

    void connect(String carrier, OptionalCallback callback) {
        controller.connect(carrier, callback);
    }

    void setConnectCallback(ConnectCallback callback) {
        // The callback is stored directly on the calling thread, and every later startVpn reports
        // through it until it is replaced.
        controller.setConnectCallback(callback != null
                ? new ConnectCallbackWrapper(this, callback) : OptionalCallback.EMPTY);
    }

    /** Brings the tunnel down, ends the executor's thread and drops the listeners, once no client is bound. */
    void destroy() {
        // The stop is queued before shutdown. shutdown still runs queued tasks, so the tunnel
        // comes down and the state returns to IDLE before the thread ends.
        stopVpn();
        executor.shutdown();
        // kill unregisters every listener, so the notify methods reach no one after this.
        serverListeners.kill();
        trafficListeners.kill();
        statusListeners.kill();
        errorListeners.kill();
    }

    void notifyServer(String serverName) {
        broadcast(serverListeners, listener -> listener.onServerChanged(serverName));
    }

    void notifyTraffic(long bytesIn, long bytesOut) {
        broadcast(trafficListeners, listener -> listener.onTrafficUpdate(bytesIn, bytesOut));
    }

    void notifyStatus(VpnState state) {
        broadcast(statusListeners, listener -> listener.onStatusChanged(state));
    }

    void notifyError(int code, String message) {
        broadcast(errorListeners, listener -> listener.onError(code, message));
    }

    /**
     * Listener methods throw RemoteException, which java.util.function.Consumer cannot declare,
     * hence this small interface.
     */
    private interface RemoteCall<T> {
        void run(T listener) throws RemoteException;
    }

    private static <T extends IInterface> void broadcast(RemoteCallbackList<T> listeners, RemoteCall<T> call) {
        // beginBroadcast returns the listener count, and the loop walks indexes from the last down
        // to 0; with 3 listeners it calls 2, 1, 0. A failing listener is skipped and the rest are
        // still called.
        for (int i = listeners.beginBroadcast() - 1; i >= 0; i--) {
            try {
                call.run(listeners.getBroadcastItem(i));
            } catch (RemoteException ignored) {
                // RemoteCallbackList drops a listener whose process died.
            }
        }
        // Every beginBroadcast must be paired with finishBroadcast, or the next broadcast on this
        // list cannot begin.
        listeners.finishBroadcast();
    }
}
