package util;

import app.util.ClientCallback;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Hands the guest's output lines to the registered sinks; lines with no sink are dropped. */
public abstract class GuestLog {
    private static final List<ClientCallback> sinks = new CopyOnWriteArrayList<>();

    /** Starts a session: sinks left over from an earlier one are dropped. */
    public static void init() {
        sinks.clear();
    }

    public static void register(ClientCallback sink) {
        if (!sinks.contains(sink)) sinks.add(sink);
    }

    public static void unregister(ClientCallback sink) {
        sinks.remove(sink);
    }

    public static void log(String line) {
        for (ClientCallback sink : sinks) sink.call(line);
    }
}
