package me.welretor;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.net.URI;

import eventserver.EventServer;

/** Starts the replacement event server once per test run, on the port of the app's shipped settings (api.properties). */
public final class Server {

    /**
     * The server is kept in the system properties rather than a static field because those are
     * shared by every test sandbox in the JVM. This way it starts only once per run.
     */
    private static final String KEY = "welretor.test.server";

    private Server() {
    }

    /**
     * Synchronized so that two tests starting together can't both see no server and start two on
     * the same port.
     */
    public static synchronized void ensureStarted() {
        if (System.getProperties().get(KEY) == null) {
            try {
                int port = URI.create(WelreTorApplication.getApiSettings(RuntimeEnvironment.getApplication())
                        .getProperty("api.v2.url")).getPort();
                System.getProperties().put(KEY, EventServer.start(port, new File("stubs/server/event.json")));
            } catch (IOException e) {
                throw new IllegalStateException("the replacement event server did not start", e);
            }
        }
    }

    /** Whether the started server answers (false: it drops each connection, as a phone without network sees it). */
    public static void reachable(boolean reachable) {
        // This is null unless ensureStarted ran first, and then the call below throws
        // NullPointerException.
        Object server = System.getProperties().get(KEY);
        try {
            // the server may come from another test sandbox's class loader: called by name
            server.getClass().getMethod("setReachable", boolean.class).invoke(server, reachable);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
