/*
 * Runs the Python test server on a fixed local port, sharing one process across tests. It can make
 * requests fail on purpose by installing a ProxySelector that points only chosen threads' requests
 * to a closed port. waitFor runs the main looper while worker threads wait for replies, post sends
 * requests the way the app does, and smsCode reads the codes from the server's log file.
 */
package com.talvirio.mijian;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.talvirio.mijian.utils.HttpConBase;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

/**
 * Test support: starts the backend stand-in (stubs/server) when it is not running, runs the main
 * looper while the app's worker threads wait for replies, posts requests to it as the app does,
 * and reads the SMS codes from its log.
 */
public final class Backend {
    /**
     * The fixed port is also used by AppTest's cookie setup, so both must change together.
     */
    static final int PORT = 8765;
    static final File LOG = new File("/tmp/mijian-server.log");
    /**
     * The selector in place when the class loads; networkBack puts it back.
     */
    private static final ProxySelector NETWORK = ProxySelector.getDefault();
    private static Process server;

    private Backend() {
    }

    /**
     * synchronized, so that two callers never start two servers on the same port.
     */
    public static synchronized void start() throws Exception {
        // A server that is already listening, whether started by an earlier test or outside the
        // run, is reused.
        if (listening()) {
            return;
        }
        // The server's console output is discarded; smsCode reads the server's log file instead.
        server = new ProcessBuilder("python3", "stubs/server/server.py", String.valueOf(PORT))
                .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        // The shutdown hook stops the server when the JVM exits, so no process is left holding the
        // port.
        Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
        // The port is polled every 100 ms for up to 15 seconds. After that the tests stop with an
        // exception instead of hanging.
        long end = System.currentTimeMillis() + 15000;
        while (!listening()) {
            if (System.currentTimeMillis() > end) {
                throw new IllegalStateException("the backend stand-in did not start");
            }
            Thread.sleep(100);
        }
    }

    private static boolean listening() {
        // A successful connect, closed right away, means something is listening on the port.
        try (Socket ignored = new Socket("127.0.0.1", PORT)) {
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /** The host's network: requests to the backend from threads whose class name ends so fail. */
    public static void failRequests(String madeBy) throws IOException {
        // Only requests to exactly the app's API address are affected; pages and downloads go out
        // as usual.
        String api = RuntimeEnvironment.getApplication().getString(R.string.appurl);
        int port;
        // Asking for port 0 and closing the socket gives a free port with nothing listening, so a
        // proxied request is refused at once.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        Proxy nowhere = new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", port));
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                // The check uses the class name of the calling thread. For example, a thread class
                // named LoginActivity$LoginThread matches madeBy "LoginThread", and the test's own
                // thread gets NO_PROXY.
                boolean fail = uri.toString().equals(api)
                        && Thread.currentThread().getClass().getName().endsWith(madeBy);
                return Collections.singletonList(fail ? nowhere : Proxy.NO_PROXY);
            }

            // Left empty, so a refused proxy is not recorded and the app's request simply throws.
            @Override
            public void connectFailed(URI uri, SocketAddress address, IOException e) {
            }
        });
    }

    /** The host's network as it was before {@link #failRequests}. */
    public static void networkBack() {
        ProxySelector.setDefault(NETWORK);
    }

    /** Runs the main looper until the condition holds, for at most ten seconds. */
    public static void waitFor(BooleanSupplier condition) {
        // Each pass runs what is due on the looper, checks the condition, and then sleeps 20 ms to
        // give worker threads time. A condition that has not held after 10 seconds fails the test.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Posts a request to the stand-in as the app does and returns its reply. */
    public static JSONObject post(JSONObject request) {
        try {
            // post uses the app's own HttpConBase with UTF-8, and wraps any failure in an
            // unchecked exception, so helpers like login::isFinishing style lambdas and plain test
            // code can call it without a throws clause.
            return new JSONObject(HttpConBase.getJsonByPost("http://127.0.0.1:" + PORT + "/api",
                    request.toString(), "utf-8"));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The last code the stand-in "sent" to this mobile for this purpose. */
    public static String smsCode(String mobile, String type) throws IOException {
        // Every line of the log file is read, and the last matching line wins, so the newest code
        // for the mobile and purpose is returned. When no line matches, the result is null.
        String code = null;
        List<String> lines = Files.readAllLines(LOG.toPath(), StandardCharsets.UTF_8);
        for (String line : lines) {
            if (line.startsWith("SMS mobile=" + mobile + " type=" + type + " ")) {
                // The code is whatever follows the last "code=" on the line, with surrounding
                // whitespace trimmed.
                code = line.substring(line.lastIndexOf("code=") + 5).trim();
            }
        }
        return code;
    }
}
