package app.vpn.core.callback;

/**
 * Outcome of work that the service runs for a client, who may not have asked to hear it.
 */
public interface OptionalCallback {

    /**
     * This does nothing, so work can report its outcome without checking whether the client asked.
     */
    OptionalCallback EMPTY = new OptionalCallback() {
        @Override
        public void onSuccess() {
        }

        @Override
        public void onError(int code, String message) {
        }
    };

    void onSuccess();

    void onError(int code, String message);
}
