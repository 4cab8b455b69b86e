/*
 * Stand-in for the ERP web server. Installed once per JVM as Java's https handler, it answers
 * requests to https://erp.ledgerdesk.example with the status and body a test gives, without a
 * network, and keeps the paths asked for. Requests to any other host go to Java's own handler.
 * Its state lives in system properties, so that the copies Robolectric's sandboxes load share it.
 */
package com.pelnero.erp.stubs;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.util.List;

public final class ErpServer extends URLStreamHandler {

    private static final String STATUS = "erpserver.status";
    private static final String BODY = "erpserver.body";
    private static final String ASKED = "erpserver.asked";

    private final URL javaHttps;

    private ErpServer(URL javaHttps) {
        this.javaHttps = javaHttps;
    }

    /** From now on the server answers with this status and body. */
    public static synchronized void answer(int status, String body) throws IOException {
        if (System.getProperty(STATUS) == null) {
            // Made before the factory is set, so it keeps Java's own https handler.
            URL javaHttps = new URL("https://localhost/");
            URL.setURLStreamHandlerFactory(p -> "https".equals(p) ? new ErpServer(javaHttps) : null);
        }
        System.setProperty(STATUS, String.valueOf(status));
        System.setProperty(BODY, body);
        System.setProperty(ASKED, "");
    }

    /** The paths asked for since the last answer(). */
    public static List<String> asked() {
        String asked = System.getProperty(ASKED, "");
        return asked.isEmpty() ? List.of() : List.of(asked.substring(1).split("\n"));
    }

    @Override
    protected URLConnection openConnection(URL url) throws IOException {
        if (!"erp.ledgerdesk.example".equals(url.getHost())) {
            return new URL(javaHttps, url.toExternalForm()).openConnection();
        }
        return new HttpURLConnection(url) {
            @Override public void connect() {
                if (connected) return;
                connected = true;
                synchronized (System.getProperties()) {
                    System.setProperty(ASKED, System.getProperty(ASKED, "") + "\n" + url.getPath());
                }
            }
            @Override public int getResponseCode() {
                connect();
                return Integer.parseInt(System.getProperty(STATUS));
            }
            @Override public InputStream getInputStream() throws IOException {
                if (getResponseCode() >= 400) throw new IOException("HTTP " + getResponseCode());
                return new ByteArrayInputStream(
                        System.getProperty(BODY).getBytes(StandardCharsets.UTF_8));
            }
            @Override public void disconnect() {}
            @Override public boolean usingProxy() { return false; }
        };
    }
}
