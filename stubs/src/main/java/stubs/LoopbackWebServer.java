/*
 * Stand-in for the product's web server: the update site the updater downloads from, and the
 * pages PingHost, UploadFile and the conversion notices post to. Bound to 127.0.0.1 only.
 * GET and HEAD serve the files under a root folder; every POST is answered with a small HTML
 * page and recorded under <root>/posts/<n>/: headers.txt (one "Name: value" per line, names as
 * the JDK server gives them: first letter upper case, the rest lower case), body (the raw body)
 * and, for multipart/form-data, one file per part named after its field, with the part's file
 * name, if it has one, in <field>.filename. A GET of a folder serves its index.html.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

public class LoopbackWebServer implements HttpHandler {

    private HttpServer server;
    private File root;

    /**
     * Starts a server on 127.0.0.1.
     *
     * @param port port to listen on, 0 for any free port
     * @param root folder served by GET; POSTs are recorded in its posts folder
     */
    public static LoopbackWebServer start(int port, File root) throws IOException {
        LoopbackWebServer web = new LoopbackWebServer();
        web.root = root.getCanonicalFile();
        web.server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        web.server.createContext("/", web);
        web.server.start();
        return web;
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** LoopbackWebServer port root-dir */
    public static void main(String[] args) throws IOException {
        LoopbackWebServer web = start(Integer.parseInt(args[0]), new File(args[1]));
        System.out.println("listening on http://127.0.0.1:" + web.getPort() + "/");
    }

    public void handle(HttpExchange exchange) throws IOException {
        try {
            String method = exchange.getRequestMethod();
            if (method.equals("GET") || method.equals("HEAD")) {
                serve(exchange, method.equals("HEAD"));
            } else if (method.equals("POST")) {
                record(exchange);
            } else {
                exchange.sendResponseHeaders(405, -1);
            }
        } finally {
            exchange.close();
        }
    }

    private void serve(HttpExchange exchange, boolean headOnly) throws IOException {
        File file = new File(root, exchange.getRequestURI().getPath()).getCanonicalFile();
        if (file.isDirectory()) {
            // a folder answers with its index page, as web servers do
            file = new File(file, "index.html");
        }
        if (!file.getPath().startsWith(root.getPath() + File.separator) || !file.isFile()) {
            exchange.sendResponseHeaders(404, -1);
            return;
        }
        long length = file.length();
        String type = URLConnection.guessContentTypeFromName(file.getName());
        exchange.getResponseHeaders().set("Content-Type", type != null ? type : "application/octet-stream");
        if (headOnly) {
            exchange.getResponseHeaders().set("Content-Length", String.valueOf(length));
            exchange.sendResponseHeaders(200, -1);
        } else {
            // 0 would mean a chunked body, -1 sends Content-Length: 0
            exchange.sendResponseHeaders(200, length > 0 ? length : -1);
            if (length > 0) {
                OutputStream out = exchange.getResponseBody();
                Files.copy(file.toPath(), out);
                out.close();
            }
        }
    }

    private void record(HttpExchange exchange) throws IOException {
        byte[] body = exchange.getRequestBody().readAllBytes();
        File dir = nextPostDir();
        StringBuffer headers = new StringBuffer();
        for (Map.Entry<String, List<String>> header : exchange.getRequestHeaders().entrySet()) {
            for (String value : header.getValue()) {
                headers.append(header.getKey()).append(": ").append(value).append("\n");
            }
        }
        write(new File(dir, "headers.txt"), headers.toString().getBytes(StandardCharsets.UTF_8));
        write(new File(dir, "body"), body);
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        if (type != null && type.toLowerCase().startsWith("multipart/form-data")) {
            int b = type.indexOf("boundary=");
            if (b >= 0) {
                saveParts(dir, body, type.substring(b + "boundary=".length()).replace("\"", "").trim());
            }
        }
        byte[] page = ("<html><head>\n<title>Received " + dir.getName() + "</title>\n</head><body>\n"
                       + "<p>received post " + dir.getName() + "</p>\n</body></html>\n").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/html; charset=UTF-8");
        exchange.sendResponseHeaders(200, page.length);
        OutputStream out = exchange.getResponseBody();
        out.write(page);
        out.close();
    }

    /** Saves each part found between the "--boundary" lines. */
    private void saveParts(File dir, byte[] body, String boundary) throws IOException {
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int start = indexOf(body, delimiter, 0);
        while (start >= 0) {
            int partStart = start + delimiter.length + 2; // past the CRLF (or "--" at the end)
            int next = indexOf(body, delimiter, partStart);
            if (next < 0) {
                break;
            }
            int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), partStart);
            if (headersEnd >= 0 && headersEnd < next) {
                String partHeaders = new String(body, partStart, headersEnd - partStart, StandardCharsets.UTF_8);
                String name = attribute(partHeaders, "name");
                if (name != null) {
                    name = name.replaceAll("[^A-Za-z0-9._-]", "_");
                    if (name.startsWith(".")) {
                        name = "_" + name;
                    }
                    int contentStart = headersEnd + 4;
                    int contentEnd = next - 2; // the CRLF before the delimiter
                    byte[] content = new byte[Math.max(0, contentEnd - contentStart)];
                    System.arraycopy(body, contentStart, content, 0, content.length);
                    write(new File(dir, name), content);
                    String filename = attribute(partHeaders, "filename");
                    if (filename != null) {
                        write(new File(dir, name + ".filename"), filename.getBytes(StandardCharsets.UTF_8));
                    }
                }
            }
            start = next;
        }
    }

    /** @return the quoted value of name="..." in the Content-Disposition header, or null */
    private static String attribute(String partHeaders, String name) {
        String key = " " + name + "=\"";
        int i = partHeaders.indexOf(key);
        if (i < 0) {
            i = partHeaders.indexOf(";" + name + "=\"");
        }
        if (i < 0) {
            return null;
        }
        int valueStart = i + key.length();
        return partHeaders.substring(valueStart, partHeaders.indexOf('"', valueStart));
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        for (int i = Math.max(from, 0); i <= data.length - pattern.length; i++) {
            int j = 0;
            while (j < pattern.length && data[i + j] == pattern[j]) {
                j++;
            }
            if (j == pattern.length) {
                return i;
            }
        }
        return -1;
    }

    private synchronized File nextPostDir() {
        File posts = new File(root, "posts");
        int n = 1;
        while (new File(posts, String.valueOf(n)).exists()) {
            n++;
        }
        File dir = new File(posts, String.valueOf(n));
        dir.mkdirs();
        return dir;
    }

    private static void write(File file, byte[] data) throws IOException {
        FileOutputStream out = new FileOutputStream(file);
        try {
            out.write(data);
        } finally {
            out.close();
        }
    }
}
