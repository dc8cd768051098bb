/*
 * Stand-in for the app's cloud server, which cannot be had here: a small server on localhost that
 * does the server's work from its own data beside this file, users.txt (id, name and password of
 * each user) and books/ (one folder a book, stored as the app stores it). JDK only.
 * Run it from the project's root: java stubs/CloudServer.java
 */

import static java.nio.charset.StandardCharsets.UTF_8;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class CloudServer {

    /** The port that the app's endpoint, downloadUrl and registerUrl name */
    static final int PORT = 8765;

    static final Path DATA = Path.of("stubs");
    static final Path BOOKS = DATA.resolve("books");

    /** Tokens handed out by logins */
    static final Set<String> TOKENS = ConcurrentHashMap.newKeySet();

    public static void main(String[] args) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 0);
        server.createContext("/auth/client", CloudServer::authenticate);
        server.createContext("/library", CloudServer::library);
        server.createContext("/download/", CloudServer::download);
        server.start();
        System.out.println("Cloud stand-in listening on http://localhost:" + PORT);
    }

    /** POST /auth/client with the form username=&password= as its body */
    static void authenticate(HttpExchange exchange) throws IOException {
        Map<String, String> login = form(new String(exchange.getRequestBody().readAllBytes(), UTF_8));
        for (String line : Files.readAllLines(DATA.resolve("users.txt"), UTF_8)) {
            String[] user = line.split(" ");
            if (user.length == 3 && user[1].equals(login.get("username")) && user[2].equals(login.get("password"))) {
                String token = UUID.randomUUID().toString();
                TOKENS.add(token);
                send(exchange, 200, "{\"id\":\"" + user[0] + "\",\"username\":\"" + user[1] + "\",\"authtoken\":\"" + token + "\"}");
                return;
            }
        }
        send(exchange, 401, "{\"error\":\"wrong user name or password\"}");
    }

    /** GET /library?authtoken= : the cyritix.json of every book */
    static void library(HttpExchange exchange) throws IOException {
        if (authorized(exchange)) {
            StringJoiner books = new StringJoiner(",", "[", "]");
            for (String id : bookIds()) {
                books.add(Files.readString(BOOKS.resolve(id).resolve("cyritix.json"), UTF_8));
            }
            send(exchange, 200, books.toString());
        }
    }

    /** GET /download/<id>?authtoken= : the book's folder zipped, its files at the archive's root */
    static void download(HttpExchange exchange) throws IOException {
        String id = exchange.getRequestURI().getPath().substring("/download/".length());
        if (!authorized(exchange)) {
            return;
        }
        if (!bookIds().contains(id)) {
            send(exchange, 404, "{\"error\":\"no such book\"}");
            return;
        }
        ByteArrayOutputStream archive = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(archive); Stream<Path> files = Files.list(BOOKS.resolve(id))) {
            for (Path file : files.sorted().collect(Collectors.toList())) {
                zip.putNextEntry(new ZipEntry(file.getFileName().toString()));
                zip.write(Files.readAllBytes(file));
                zip.closeEntry();
            }
        }
        send(exchange, 200, "application/zip", archive.toByteArray());
    }

    static List<String> bookIds() throws IOException {
        try (Stream<Path> folders = Files.list(BOOKS)) {
            return folders.filter(Files::isDirectory).map(folder -> folder.getFileName().toString()).sorted().collect(Collectors.toList());
        }
    }

    static boolean authorized(HttpExchange exchange) throws IOException {
        if (TOKENS.contains(query(exchange).get("authtoken"))) {
            return true;
        }
        send(exchange, 401, "{\"error\":\"unknown token\"}");
        return false;
    }

    static Map<String, String> query(HttpExchange exchange) {
        return form(exchange.getRequestURI().getRawQuery());
    }

    static Map<String, String> form(String encoded) {
        Map<String, String> values = new HashMap<>();
        for (String pair : encoded == null ? new String[0] : encoded.split("&")) {
            String[] nameValue = pair.split("=", 2);
            values.put(URLDecoder.decode(nameValue[0], UTF_8), nameValue.length > 1 ? URLDecoder.decode(nameValue[1], UTF_8) : "");
        }
        return values;
    }

    static void send(HttpExchange exchange, int status, String json) throws IOException {
        send(exchange, status, "application/json", json.getBytes(UTF_8));
    }

    static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
