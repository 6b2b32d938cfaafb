/*
 * Stand-in for the Shoutcast stream server the app's stations point at, which cannot be had here.
 * It serves, on localhost:
 *   /stream/<station>  an audio stream: a WAV header, then silence in real time for a bounded
 *                      while; each client counts as a listener while it stays connected
 *   /files/track.wav   a short WAV file it builds itself
 *   /7.html            the Shoutcast v1 status page computed from its own state:
 *                      <html><body>currentListeners,status,peakListeners,maxListeners,
 *                      uniqueListeners,bitrate,songTitle</body></html>
 * Run by hand: java -cp target/test-classes com.mivorio.dev130378.app295281.stubs.StreamServerStub [port]
 * (port 8765 by default, the one the station data names); tests use start() and stop().
 */
package com.mivorio.dev130378.app295281.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class StreamServerStub {
    public static final int DEFAULT_PORT = 8765;

    private static final int SAMPLE_RATE = 8000;
    /** 16-bit mono: bytes per second of the silence sent. */
    private static final int BYTE_RATE = SAMPLE_RATE * 2;
    /** How long one stream connection lasts at most. */
    private static final int STREAM_SECONDS = 600;

    private final int port;
    private HttpServer server;
    private ExecutorService executor;

    private final List<InetAddress> listeners = new ArrayList<>();
    private int peakListeners;
    private volatile int maxListeners = 100;
    private volatile int bitrate = 128;
    private volatile String title = "Stand-in stream";

    public StreamServerStub(int port) {
        this.port = port;
    }

    public static void main(String[] args) throws IOException {
        StreamServerStub stub = new StreamServerStub(args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT);
        stub.start();
        System.out.println("Stand-in stream server on http://localhost:" + stub.getPort() + "/");
    }

    public void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/stream/", this::stream);
        server.createContext("/files/track.wav", this::file);
        server.createContext("/7.html", this::status);
        // one thread per connection, so that open streams do not hold up the other requests
        executor = Executors.newCachedThreadPool();
        server.setExecutor(executor);
        server.start();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    /** The port it listens on (the one chosen when it was created with port 0). */
    public int getPort() {
        return server.getAddress().getPort();
    }

    public void setMaxListeners(int maxListeners) {
        this.maxListeners = maxListeners;
    }

    /** In kbit/s; only reported, the silence sent is always 8 kHz 16-bit mono. */
    public void setBitrate(int bitrate) {
        this.bitrate = bitrate;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    private void stream(HttpExchange exchange) throws IOException {
        InetAddress client = exchange.getRemoteAddress().getAddress();
        synchronized (listeners) {
            // Clients are added without checking maxListeners, unlike a Shoutcast server, which
            // turns listeners away once its maximum is reached.
            listeners.add(client);
            peakListeners = Math.max(peakListeners, listeners.size());
        }
        try {
            exchange.getResponseHeaders().set("Content-Type", "audio/wav");
            // Only icy-br is sent and an Icy-MetaData request header is ignored, so no title
            // blocks come within the audio, unlike Shoutcast, which sends icy-metaint and
            // interleaves metadata when a client asks for it.
            exchange.getResponseHeaders().set("icy-br", String.valueOf(bitrate));
            exchange.sendResponseHeaders(200, 0);
            OutputStream out = exchange.getResponseBody();
            out.write(wavHeader(STREAM_SECONDS * BYTE_RATE));
            out.flush();
            byte[] tenth = new byte[BYTE_RATE / 10];
            for (int i = 0; i < STREAM_SECONDS * 10; i++) {
                out.write(tenth);
                out.flush();
                Thread.sleep(100);
            }
            out.close();
        } catch (IOException | InterruptedException e) {
            // the listener went away, or the server stops
        } finally {
            synchronized (listeners) {
                listeners.remove(client);
            }
            exchange.close();
        }
    }

    private void file(HttpExchange exchange) throws IOException {
        // one second of silence
        byte[] header = wavHeader(BYTE_RATE);
        exchange.getResponseHeaders().set("Content-Type", "audio/wav");
        exchange.sendResponseHeaders(200, header.length + BYTE_RATE);
        OutputStream out = exchange.getResponseBody();
        out.write(header);
        out.write(new byte[BYTE_RATE]);
        out.close();
    }

    private void status(HttpExchange exchange) throws IOException {
        int current;
        int unique;
        int peak;
        synchronized (listeners) {
            current = listeners.size();
            unique = new HashSet<>(listeners).size();
            peak = peakListeners;
        }
        // status 1: the stand-in always has a source
        String page = "<html><body>" + current + ",1," + peak + "," + maxListeners + "," + unique + ","
                + bitrate + "," + title + "</body></html>";
        byte[] body = page.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/html; charset=UTF-8");
        exchange.sendResponseHeaders(200, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    /** The 44-byte header of a PCM WAV file of 8 kHz 16-bit mono with dataLength bytes of sound. */
    private static byte[] wavHeader(int dataLength) {
        ByteBuffer header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
        header.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + dataLength);
        header.put("WAVE".getBytes(StandardCharsets.US_ASCII));
        header.put("fmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16)
                .putShort((short) 1).putShort((short) 1).putInt(SAMPLE_RATE).putInt(BYTE_RATE)
                .putShort((short) 2).putShort((short) 16);
        header.put("data".getBytes(StandardCharsets.US_ASCII)).putInt(dataLength);
        return header.array();
    }
}
