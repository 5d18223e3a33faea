package com.sollanix.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/**
 * Stands in for the TaxiBoxx box in the taxi (a Wi-Fi flag controller the app reaches at
 * Preferences.getTaxiboxxIP, the box's own 192.168.169.1 by default): an HTTP server on 127.0.0.1
 * answering /cgi-bin/getflag.sh with {"stat":"&lt;state&gt;"} ("0" idle, "1" vacant, "2" hired) and
 * /cgi-bin/getid.sh with {"MAC":"&lt;12 hex digits&gt;"}, from its own state. Point the app at
 * {@link #address()} with Preferences.setTaxiboxxIP. For tests and the start only.
 */
public class TaxiBoxx {
    private final int port;
    private HttpServer server;
    private volatile String stat = "1";
    private volatile String mac = "001122AABBCC";
    private volatile int flagReads;

    /** Port 80, as the box serves; any other port goes into the setting as host:port. */
    public TaxiBoxx() {
        this(80);
    }

    public TaxiBoxx(int port) {
        this.port = port;
    }

    public TaxiBoxx start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 10);
        server.createContext("/cgi-bin/", this::handle);
        server.start();
        return this;
    }

    public void stop() {
        if (server != null) {
            server.stop(0);
        }
    }

    /** What Preferences.setTaxiboxxIP should hold: "127.0.0.1" or "127.0.0.1:&lt;port&gt;". */
    public String address() {
        int p = server == null ? port : server.getAddress().getPort();
        return "127.0.0.1" + (p == 80 ? "" : ":" + p);
    }

    /** The flag state getflag.sh reports: "0" idle, "1" vacant, "2" hired. */
    public void setStat(String stat) {
        this.stat = stat;
    }

    public String getStat() {
        return stat;
    }

    /** The box's MAC as getid.sh reports it, 12 hex digits without separators. */
    public void setMac(String mac) {
        this.mac = mac;
    }

    public String getMac() {
        return mac;
    }

    /** How often the app has asked for the flag. */
    public int getFlagReads() {
        return flagReads;
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String body;
        int code = 200;
        if (path.equals("/cgi-bin/getflag.sh")) {
            flagReads++;
            body = "{\"stat\":\"" + stat + "\"}";
        } else if (path.equals("/cgi-bin/getid.sh")) {
            body = "{\"MAC\":\"" + mac + "\"}";
        } else {
            code = 404;
            body = "not found";
        }
        byte[] data = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "text/html");
        ex.sendResponseHeaders(code, data.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(data);
        }
    }
}
