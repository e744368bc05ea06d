package app.vpn.control;

import android.os.RemoteException;

import app.vpn.core.callback.OptionalCallback;

/**
 * Tells a client's ConnectCallback the session it got, or why it got none.
 */
public class ConnectCallbackWrapper implements OptionalCallback {

    private final VpnControlServiceImpl service;
    private final ConnectCallback callback;

    /**
     * The service is kept so the session can be read when the work succeeds.
     */
    public ConnectCallbackWrapper(VpnControlServiceImpl service, ConnectCallback callback) {
        this.service = service;
        this.callback = callback;
    }

    @Override
    public void onSuccess() {
        try {
            // The session is read at success time, so the client sees what the work left,
            // including a serverName that stays null until a tunnel is up.
            callback.onConnected(service.getSessionInfo());
        } catch (RemoteException ignored) {
            // The client is gone.
        }
    }

    @Override
    public void onError(int code, String message) {
        try {
            callback.onError(code, message);
        } catch (RemoteException ignored) {
            // The client is gone.
        }
    }
}
