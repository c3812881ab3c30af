package me.welretor;

import java.io.File;
import java.io.IOException;

import eventserver.EventServer;

/** Starts the replacement event server once per test run, on the port of the app's shipped settings. */
public final class Server {

    private static final String KEY = "welretor.test.server";

    private Server() {
    }

    public static synchronized void ensureStarted() {
        if (System.getProperties().get(KEY) == null) {
            try {
                System.getProperties().put(KEY, EventServer.start(EventServer.DEFAULT_PORT, new File("stubs/server/event.json")));
            } catch (IOException e) {
                throw new IllegalStateException("the replacement event server did not start", e);
            }
        }
    }
}
