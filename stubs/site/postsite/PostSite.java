// Stand-in for the post's site, which can't be had here: a small HTTP server on 127.0.0.1.
// A post's page /p/<code>/ answers JSON about the file <code>.mp4 (a video) or <code>.jpg (a photo)
// that it finds in the folder it is given, and /media/<file> serves that file.
// By hand: java stubs/site/postsite/PostSite.java <port> <folder>
package postsite;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public final class PostSite {

    private final HttpServer server;
    private final File folder;

    public PostSite(int port, File folder) throws IOException {
        this.folder = folder;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/p/", this::page);
        server.createContext("/media/", this::media);
        server.start();
    }

    public String address() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void page(HttpExchange exchange) throws IOException {
        String code = exchange.getRequestURI().getPath().substring("/p/".length()).replaceAll("/$", "");
        String json = null;
        if (code.matches("[\\w-]+")) {
            if (new File(folder, code + ".mp4").isFile()) {
                json = "{\"is_video\":true,\"video_url\":\"" + address() + "/media/" + code + ".mp4\"}";
            } else if (new File(folder, code + ".jpg").isFile()) {
                json = "{\"is_video\":false,\"display_url\":\"" + address() + "/media/" + code + ".jpg\"}";
            }
        }
        send(exchange, json == null ? null : json.getBytes(StandardCharsets.UTF_8));
    }

    private void media(HttpExchange exchange) throws IOException {
        File file = new File(folder, exchange.getRequestURI().getPath().substring("/media/".length()));
        boolean served = file.getName().matches("[\\w-]+\\.\\w+") && file.isFile();
        send(exchange, served ? Files.readAllBytes(file.toPath()) : null);
    }

    /** Answers the bytes with their Content-Length, or 404 when there are none. */
    private static void send(HttpExchange exchange, byte[] body) throws IOException {
        if (body == null) {
            body = "not found".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(404, body.length);
        } else {
            exchange.sendResponseHeaders(200, body.length);
        }
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws IOException {
        PostSite site = new PostSite(Integer.parseInt(args[0]), new File(args[1]));
        System.out.println("Post site on " + site.address() + ": a post's link is " + site.address() + "/p/<code>/");
    }
}
