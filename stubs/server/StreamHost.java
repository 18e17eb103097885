// A stand-in for the stream host that can't be had here: a small local HTTP server for the audio
// screen's remote track and live stream. Run: java stubs/server/StreamHost.java [port] (8765 if none),
// or start(port) / stop() from a test. No dependencies beyond the JDK; Java 8 source.
//   /remote.wav  a short generated tone (a remote track file) with its own RIFF LIST/INFO tags
//   /stream      an endless generated tone (a live stream) with an icy-name header; each open
//                connection is a listener (HEAD only gives the headers)
//   /7.html      SHOUTcast v1 stats of those listeners: current,status,peak,max,unique,bitrate,title
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public class StreamHost {

    public static final int PORT = 8765;
    public static final String STATION_NAME = "Stand-in Radio";
    public static final String SONG_TITLE = "Test tone 440 Hz";
    public static final int MAX_LISTENERS = 32;
    static final int RATE = 8000; // 8 kHz, 16-bit mono: 128 kbps
    public static final int BITRATE = RATE * 16 / 1000;

    /** While false, /stream refuses listeners and the stats show status 0. */
    public static volatile boolean streamOn = true;

    private static HttpServer server;
    private static ExecutorService threads;
    private static int current, peak;
    private static final Map<InetAddress, Integer> addresses = new HashMap<>();

    public static void main(String[] args) throws IOException {
        start(args.length > 0 ? Integer.parseInt(args[0]) : PORT);
        System.out.println("StreamHost on http://127.0.0.1:" + server.getAddress().getPort()
                + "/ (remote.wav, stream, 7.html)");
    }

    public static synchronized void start(int port) throws IOException {
        current = peak = 0;
        addresses.clear();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        threads = Executors.newCachedThreadPool();
        server.setExecutor(threads);
        server.createContext("/remote.wav", StreamHost::remote);
        server.createContext("/stream", StreamHost::stream);
        server.createContext("/7.html", StreamHost::stats);
        server.start();
    }

    /** Stops the server and ends its listeners' connections. */
    public static void stop() throws InterruptedException {
        HttpServer stopping;
        synchronized (StreamHost.class) {
            stopping = server;
            server = null;
        }
        if (stopping != null) {
            stopping.stop(0);
            threads.shutdownNow();
            threads.awaitTermination(5, TimeUnit.SECONDS);
        }
    }

    private static void remote(HttpExchange exchange) throws IOException {
        byte[] tone = tone(0, RATE * 2);
        byte[] tags = infoChunk("INAM", "Loopback Chime", "IART", "Stand-in Radio Band",
                "IPRD", "Served Sounds", "ICRD", "2025");
        byte[] file = ByteBuffer.allocate(44 + tone.length + tags.length).order(ByteOrder.LITTLE_ENDIAN)
                .put(wavHeader(tone.length)).put(tone).put(tags).putInt(4, 36 + tone.length + tags.length).array();
        exchange.getResponseHeaders().set("Content-Type", "audio/wav");
        exchange.sendResponseHeaders(200, file.length);
        try (OutputStream body = exchange.getResponseBody()) {
            body.write(file);
        }
    }

    private static void stream(HttpExchange exchange) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", "audio/wav");
        exchange.getResponseHeaders().set("icy-name", STATION_NAME);
        exchange.getResponseHeaders().set("icy-br", String.valueOf(BITRATE));
        if (!streamOn || "HEAD".equals(exchange.getRequestMethod())) {
            exchange.sendResponseHeaders(streamOn ? 200 : 503, -1);
            exchange.close();
            return;
        }
        InetAddress address = exchange.getRemoteAddress().getAddress();
        synchronized (StreamHost.class) {
            peak = Math.max(peak, ++current);
            addresses.merge(address, 1, Integer::sum);
        }
        // The status line is HTTP/1.1 200, where a SHOUTcast v1 server answers a listener with an
        // "ICY 200 OK" line; the icy-name and icy-br headers are set as such a server sends them.
        exchange.sendResponseHeaders(200, 0);
        try (OutputStream body = exchange.getResponseBody()) {
            body.write(wavHeader(Integer.MAX_VALUE - 44));
            // A tenth of a second of tone every tenth of a second, until the listener goes.
            for (long sample = 0; streamOn; sample += RATE / 10) {
                body.write(tone(sample, RATE / 10));
                body.flush();
                Thread.sleep(100);
            }
        } catch (IOException | InterruptedException gone) {
            // The listener closed the connection.
        } finally {
            synchronized (StreamHost.class) {
                current--;
                addresses.merge(address, -1, (a, b) -> a + b == 0 ? null : a + b);
            }
        }
    }

    private static void stats(HttpExchange exchange) throws IOException {
        String line;
        synchronized (StreamHost.class) {
            // The seven fields follow the SHOUTcast v1 7.html order, with the unique count taken
            // as the number of distinct listener addresses.
            line = current + "," + (streamOn ? 1 : 0) + "," + peak + "," + MAX_LISTENERS + ","
                    + addresses.size() + "," + BITRATE + "," + SONG_TITLE;
        }
        byte[] page = ("<html><body>" + line + "</body></html>").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/html");
        exchange.sendResponseHeaders(200, page.length);
        try (OutputStream body = exchange.getResponseBody()) {
            body.write(page);
        }
    }

    /** 16-bit little-endian samples of a 440 Hz tone, from sample number first on. */
    private static byte[] tone(long first, int count) {
        ByteBuffer samples = ByteBuffer.allocate(count * 2).order(ByteOrder.LITTLE_ENDIAN);
        for (long i = first; i < first + count; i++) {
            samples.putShort((short) (8000 * Math.sin(2 * Math.PI * 440 * i / RATE)));
        }
        return samples.array();
    }

    /** A LIST chunk of INFO tags, each id followed by its text (null-terminated, padded to even). */
    private static byte[] infoChunk(String... idsAndTexts) {
        ByteBuffer chunk = ByteBuffer.allocate(256).order(ByteOrder.LITTLE_ENDIAN);
        chunk.put("LIST".getBytes(StandardCharsets.US_ASCII)).putInt(0).put("INFO".getBytes(StandardCharsets.US_ASCII));
        for (int i = 0; i < idsAndTexts.length; i += 2) {
            byte[] text = (idsAndTexts[i + 1] + "\0").getBytes(StandardCharsets.US_ASCII);
            chunk.put(idsAndTexts[i].getBytes(StandardCharsets.US_ASCII)).putInt(text.length).put(text);
            if (text.length % 2 == 1) {
                chunk.put((byte) 0);
            }
        }
        chunk.putInt(4, chunk.position() - 8);
        return Arrays.copyOf(chunk.array(), chunk.position());
    }

    private static byte[] wavHeader(int dataLength) {
        ByteBuffer header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
        header.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + dataLength)
                .put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16)
                .putShort((short) 1).putShort((short) 1).putInt(RATE).putInt(RATE * 2)
                .putShort((short) 2).putShort((short) 16)
                .put("data".getBytes(StandardCharsets.US_ASCII)).putInt(dataLength);
        return header.array();
    }
}
