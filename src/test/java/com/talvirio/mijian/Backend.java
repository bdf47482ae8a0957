package com.talvirio.mijian;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.talvirio.mijian.utils.HttpConBase;

import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;

/**
 * Test support: starts the backend stand-in (stubs/server) when it is not running, runs the main
 * looper while the app's worker threads wait for replies, posts requests to it as the app does,
 * and reads the SMS codes from its log.
 */
public final class Backend {
    static final int PORT = 8765;
    static final File LOG = new File("/tmp/mijian-server.log");
    private static Process server;

    private Backend() {
    }

    public static synchronized void start() throws Exception {
        if (listening()) {
            return;
        }
        server = new ProcessBuilder("python3", "stubs/server/server.py", String.valueOf(PORT))
                .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
        long end = System.currentTimeMillis() + 15000;
        while (!listening()) {
            if (System.currentTimeMillis() > end) {
                throw new IllegalStateException("the backend stand-in did not start");
            }
            Thread.sleep(100);
        }
    }

    private static boolean listening() {
        try (Socket ignored = new Socket("127.0.0.1", PORT)) {
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /** Runs the main looper until the condition holds, for at most ten seconds. */
    public static void waitFor(BooleanSupplier condition) {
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
            return new JSONObject(HttpConBase.getJsonByPost("http://127.0.0.1:" + PORT + "/api",
                    request.toString(), "utf-8"));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The last code the stand-in "sent" to this mobile for this purpose. */
    public static String smsCode(String mobile, String type) throws IOException {
        String code = null;
        List<String> lines = Files.readAllLines(LOG.toPath(), StandardCharsets.UTF_8);
        for (String line : lines) {
            if (line.startsWith("SMS mobile=" + mobile + " type=" + type + " ")) {
                code = line.substring(line.lastIndexOf("code=") + 5).trim();
            }
        }
        return code;
    }
}
