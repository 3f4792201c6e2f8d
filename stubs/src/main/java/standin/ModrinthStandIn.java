/*
 * A stand-in for Modrinth's API, serving on this machine only what the update check asks for: a project's
 * members and its versions, taken from a projects.json file that is read again for every request.
 */
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class ModrinthStandIn {

    private static final Pattern PATH = Pattern.compile("/v2/project/([^/]+)/(members|version)");

    private ModrinthStandIn() {
    }

    /** java -cp paper-stand-in.jar standin.ModrinthStandIn projects.json port */
    public static void main(String[] args) throws IOException {
        serve(Path.of(args[0]), Integer.parseInt(args[1]));
    }

    /**
     * Serves on 127.0.0.1:port until stopped. projects.json is an array of projects, each
     * {"id", "slug", "members": [usernames], "versions": [...]}.
     */
    public static HttpServer serve(Path projects, int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> answer(exchange, projects));
        server.start();
        return server;
    }

    /** A project's members or versions; an unknown project or any other path is 404. */
    private static void answer(HttpExchange exchange, Path projects) throws IOException {
        Matcher path = PATH.matcher(exchange.getRequestURI().getPath());
        JsonObject project = path.matches() ? find(projects, path.group(1)) : null;
        if (project == null) {
            exchange.sendResponseHeaders(404, -1);
        } else if (path.group(2).equals("members")) {
            JsonArray members = new JsonArray();
            for (JsonElement username : project.getAsJsonArray("members")) {
                JsonObject user = new JsonObject();
                user.add("username", username);
                JsonObject member = new JsonObject();
                member.add("user", user);
                members.add(member);
            }
            send(exchange, members);
        } else {
            send(exchange, project.get("versions"));
        }
        exchange.close();
    }

    private static JsonObject find(Path projects, String idOrSlug) throws IOException {
        for (JsonElement element : JsonParser.parseString(Files.readString(projects)).getAsJsonArray()) {
            JsonObject project = element.getAsJsonObject();
            if (idOrSlug.equals(project.get("id").getAsString()) || idOrSlug.equals(project.get("slug").getAsString())) {
                return project;
            }
        }
        return null;
    }

    private static void send(HttpExchange exchange, JsonElement body) throws IOException {
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
