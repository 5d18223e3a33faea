package com.sollanix.stubs;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Stands in for the translation device in the taxi: it listens on TCP 51706 for the app's
 * "OPEN_TRANSLATION" (MainActivity sends it to the remote-IP setting), keeps each line it got, and
 * can announce an audio file to the app's SocketService on port 51708 with one line
 * "&lt;audioURL&gt;!@#$&lt;name&gt;" (SocketService turns https:// into http://, so give an http URL,
 * e.g. DispatchServer's store at http://127.0.0.1:8080/xmppfiles/&lt;file&gt;). For tests and the
 * start only.
 */
public class TranslationPeer {
    private final int port;
    private final List<String> received = new ArrayList<String>();
    private ServerSocket server;

    public TranslationPeer() {
        this(51706);
    }

    public TranslationPeer(int port) {
        this.port = port;
    }

    /** Listens on all addresses, so any remote-IP setting naming this machine reaches it. */
    public TranslationPeer start() throws IOException {
        server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(port));
        Thread t = new Thread(this::accept, "translation-peer");
        t.setDaemon(true);
        t.start();
        return this;
    }

    public void stop() throws IOException {
        if (server != null) {
            server.close();
        }
    }

    private void accept() {
        while (!server.isClosed()) {
            try (Socket s = server.accept()) {
                BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
                for (String line; (line = in.readLine()) != null; ) {
                    synchronized (received) {
                        received.add(line);
                        received.notifyAll();
                    }
                }
            } catch (IOException e) {
                // closed by stop(), or the app dropped the connection
            }
        }
    }

    /** Every line received, oldest first (the app sends "OPEN_TRANSLATION"). */
    public List<String> getReceived() {
        synchronized (received) {
            return new ArrayList<String>(received);
        }
    }

    /** Waits up to timeoutMs until a line equal to the text has arrived. */
    public boolean waitFor(String line, long timeoutMs) throws InterruptedException {
        synchronized (received) {
            for (long waited = 0; !received.contains(line); waited += 100) {
                if (waited >= timeoutMs) {
                    return false;
                }
                received.wait(100);
            }
            return true;
        }
    }

    /** Announces audio to the app on this machine (127.0.0.1:51708). */
    public void announce(String audioUrl, String name) throws IOException {
        announce(InetAddress.getLoopbackAddress().getHostAddress(), 51708, audioUrl, name);
    }

    public void announce(String host, int appPort, String audioUrl, String name) throws IOException {
        try (Socket s = new Socket(host, appPort); OutputStream out = s.getOutputStream()) {
            out.write((audioUrl + "!@#$" + name + "\n").getBytes(StandardCharsets.UTF_8));
            out.flush();
        }
    }
}
