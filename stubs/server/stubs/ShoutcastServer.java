// Stand-in for the SHOUTcast v1 server behind the app's sample live stream; the real one is an
// outside server that cannot be reached here. It streams a local audio file in a loop and
// publishes its own listener statistics at /stream/7.html.
//
// Run from the project folder:  java stubs/server/stubs/ShoutcastServer.java [audio file]
// Settings (system properties, e.g. java -Dshoutcast.port=9000 stubs/server/stubs/ShoutcastServer.java):
//   shoutcast.file (instead of the argument; stubs/media/stream.ogg), shoutcast.port (8765),
//   shoutcast.bitrate (128 kbps), shoutcast.maxListeners (32), shoutcast.title ("Sample stream"),
//   shoutcast.files (stubs/media, the folder served at /files/<name>).
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

public class ShoutcastServer
{
    private final byte[] audio;
    private final String audioType;
    private final Path filesDir;
    private final int bitrate, maxListeners;
    private final String songTitle;

    // Listener statistics, shared by the stream threads and the 7.html handler.
    private int currentListeners, peakListeners;
    private final Set<String> uniqueAddresses = ConcurrentHashMap.newKeySet();

    private ShoutcastServer(Path audioFile, Path filesDir, int bitrate, int maxListeners, String songTitle) throws IOException
    {
        this.audio = Files.readAllBytes(audioFile);
        this.audioType = contentType(audioFile);
        this.filesDir = filesDir.toAbsolutePath().normalize();
        this.bitrate = bitrate;
        this.maxListeners = maxListeners;
        this.songTitle = songTitle;
    }

    /** Starts a server on localhost; port 0 picks a free port, read it from getAddress(). */
    public static HttpServer start(int port, Path audioFile, Path filesDir, int bitrate, int maxListeners, String songTitle) throws IOException
    {
        ShoutcastServer state = new ShoutcastServer(audioFile, filesDir, bitrate, maxListeners, songTitle);
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/stream", state::stream);
        server.createContext("/stream/7.html", state::stats);
        server.createContext("/files/", state::file);
        // One thread per open stream; daemon threads so an in-process test can end while a
        // client is still connected.
        server.setExecutor(Executors.newCachedThreadPool(runnable ->
        {
            Thread thread = new Thread(runnable, "shoutcast-stand-in");
            thread.setDaemon(true);
            return thread;
        }));
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException
    {
        String file = args.length > 0 ? args[0] : System.getProperty("shoutcast.file", "stubs/media/stream.ogg");
        HttpServer server = start(Integer.getInteger("shoutcast.port", 8765), Paths.get(file),
                Paths.get(System.getProperty("shoutcast.files", "stubs/media")),
                Integer.getInteger("shoutcast.bitrate", 128), Integer.getInteger("shoutcast.maxListeners", 32),
                System.getProperty("shoutcast.title", "Sample stream"));
        System.out.println("Stand-in SHOUTcast server at http://localhost:" + server.getAddress().getPort() + "/stream");
    }

    private void stream(HttpExchange exchange) throws IOException
    {
        // The context also matches longer paths such as /streamx.
        if (!"/stream".equals(exchange.getRequestURI().getPath()))
        {
            send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        synchronized (this)
        {
            currentListeners++;
            peakListeners = Math.max(peakListeners, currentListeners);
        }
        uniqueAddresses.add(exchange.getRemoteAddress().getAddress().getHostAddress());
        try (OutputStream out = exchange.getResponseBody())
        {
            exchange.getResponseHeaders().set("Content-Type", audioType);
            exchange.getResponseHeaders().set("icy-br", String.valueOf(bitrate));
            exchange.getResponseHeaders().set("icy-name", "Stand-in SHOUTcast stream");
            exchange.sendResponseHeaders(200, 0);
            // Paced at the configured bitrate, a quarter second at a time, like a live source.
            int chunk = Math.max(1, bitrate * 1000 / 8 / 4);
            int position = 0;
            while (true)
            {
                int count = Math.min(chunk, audio.length - position);
                out.write(audio, position, count);
                out.flush();
                position = (position + count) % audio.length;
                Thread.sleep(250);
            }
        }
        catch (IOException | InterruptedException ex)
        {
            // The client went away (or the server stopped): it no longer counts as a listener.
        }
        finally
        {
            synchronized (this)
            {
                currentListeners--;
            }
            exchange.close();
        }
    }

    private void stats(HttpExchange exchange) throws IOException
    {
        String line;
        synchronized (this)
        {
            line = currentListeners + ",1," + peakListeners + "," + maxListeners + "," + uniqueAddresses.size()
                    + "," + bitrate + "," + songTitle;
        }
        send(exchange, 200, "text/html; charset=utf-8",
                ("<html><body>" + line + "</body></html>").getBytes(StandardCharsets.UTF_8));
    }

    private void file(HttpExchange exchange) throws IOException
    {
        String name = exchange.getRequestURI().getPath().substring("/files/".length());
        Path path = filesDir.resolve(name).normalize();
        // Only files inside the folder, so "../" cannot reach the rest of the disk.
        if (!path.startsWith(filesDir) || !Files.isRegularFile(path))
        {
            send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        exchange.getResponseHeaders().set("Content-Type", contentType(path));
        exchange.sendResponseHeaders(200, Files.size(path));
        try (OutputStream out = exchange.getResponseBody())
        {
            Files.copy(path, out);
        }
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException
    {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody())
        {
            out.write(body);
        }
    }

    private static String contentType(Path file)
    {
        String type = URLConnection.guessContentTypeFromName(file.getFileName().toString());
        return type != null ? type : "audio/mpeg";
    }
}
