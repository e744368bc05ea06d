/*
 * Turns the outcome of queued work into the single status code that a client's StatusCallback
 * takes. A success reports the controller's current code, and an error reports the failure's code.
 */
package app.vpn.control;

import android.os.RemoteException;

import app.vpn.core.callback.OptionalCallback;

/**
 * Tells a client's StatusCallback the status code that the work left.
 */
public class StatusCallbackWrapper implements OptionalCallback {

    private final VpnControlServiceImpl service;
    private final StatusCallback callback;

    public StatusCallbackWrapper(VpnControlServiceImpl service, StatusCallback callback) {
        this.service = service;
        this.callback = callback;
    }

    @Override
    public void onSuccess() {
        // This runs on the executor right after connectWith succeeds, which has just set the code
        // to STATUS_OK, so a success reports 0.
        report(service.controller.getStatusCode());
    }

    @Override
    public void onError(int code, String message) {
        report(code);
    }

    private void report(int code) {
        try {
            callback.onStatus(code);
        } catch (RemoteException ignored) {
            // The client is gone.
        }
    }
}
