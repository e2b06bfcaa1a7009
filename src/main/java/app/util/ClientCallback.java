package app.util;

/**
 * A callback with one untyped argument. Callers name it by what it reports: the guest's exit
 * status (onExit), a connected client (onConnected), a copied file (onCopied), a log line (call).
 */
public interface ClientCallback {
    void call(Object value);

    default void onExit(Object status) {
        call(status);
    }

    default void onConnected(Object client) {
        call(client);
    }

    default void onCopied(Object file) {
        call(file);
    }
}
