package com.renlaria.android;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * Starts the stub server from stubs/server once per test JVM, on a free port of 127.0.0.1, and
 * points the app's server setting at it.
 */
public final class StubServer {

    private static String url;

    public static synchronized String start() throws IOException {
        if (url == null) {
            final Process process = new ProcessBuilder("node", "stubs/server/server.js", "0")
                    .redirectErrorStream(true).start();
            String line = new BufferedReader(new InputStreamReader(process.getInputStream())).readLine();
            if (line == null || !line.startsWith("listening on ")) {
                throw new IOException("stub server did not start: " + line);
            }
            url = "http://127.0.0.1:" + line.substring("listening on ".length());
            Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
        }
        System.setProperty("api.url", url);
        return url;
    }

    private StubServer() {
    }
}
