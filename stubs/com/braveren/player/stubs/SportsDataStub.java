/*
 * Stand-in, run in-process on 127.0.0.1 by the tests and the start, for two outside servers that
 * can't be had here: TheSportsDB's v1 JSON API (eventsday.php, eventstv.php and lookuptv.php under
 * /api/v1/json/<key>/) and an IPTV provider's player_api.php (action get_simple_data_table). It
 * serves only the rows it is given, filtered by each request, as those services answer: null where
 * nothing matches, HTTP 401 for another API key or a wrong username or password, programme titles
 * Base64-encoded and times as epoch seconds.
 */
package com.braveren.player.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public final class SportsDataStub {
    final String key, username, password;
    final HttpServer server;
    /** TheSportsDB event rows (idEvent, strEvent, dateEvent, strSport, …) and TV rows (idEvent, strChannel, strCountry, …). */
    final List<JSONObject> fixtures = new CopyOnWriteArrayList<>(), tv = new CopyOnWriteArrayList<>();
    /** Programme rows by provider stream id. */
    final Map<String, List<JSONObject>> programmes = new ConcurrentHashMap<>();

    public SportsDataStub(String key, String username, String password) throws IOException {
        this.key = key; this.username = username; this.password = password;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** The address for the guide's "api" setting; the key follows it. */
    public String api() { return provider() + "/api/v1/json/"; }

    /** The provider's server URL. */
    public String provider() { return "http://127.0.0.1:" + server.getAddress().getPort(); }

    public void fixture(JSONObject row) { fixtures.add(row); }

    public void tv(JSONObject row) { tv.add(row); }

    public void programme(String streamId, String title, long startSeconds, long stopSeconds) throws Exception {
        programmes.computeIfAbsent(streamId, id -> new CopyOnWriteArrayList<>()).add(new JSONObject()
                .put("title", Base64.getEncoder().encodeToString(title.getBytes(StandardCharsets.UTF_8)))
                .put("start_timestamp", String.valueOf(startSeconds)).put("stop_timestamp", String.valueOf(stopSeconds)));
    }

    public void stop() { server.stop(0); }

    void handle(HttpExchange exchange) throws IOException {
        Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
        String path = exchange.getRequestURI().getPath();
        String[] parts = path.startsWith("/api/v1/json/") ? path.substring(13).split("/") : new String[0];
        int code = 200; String body = "";
        try {
            if (path.equals("/player_api.php")) {
                if (!username.equals(query.get("username")) || !password.equals(query.get("password"))) code = 401;
                else if (!"get_simple_data_table".equals(query.get("action"))) code = 400;
                else body = new JSONObject().put("epg_listings", new JSONArray(programmes.getOrDefault(query.get("stream_id"), List.of()))).toString();
            } else if (parts.length != 2) code = 404;
            else if (!parts[0].equals(key)) code = 401;
            else if (parts[1].equals("eventsday.php")) body = rows("events", fixtures, "dateEvent", query.get("d"), "strSport", query.get("s"));
            else if (parts[1].equals("eventstv.php")) body = rows("tvevents", tv, "dateEvent", query.get("d"), "strSport", query.get("s"));
            else if (parts[1].equals("lookuptv.php")) body = rows("tvevent", tv, "idEvent", query.get("id"), null, null);
            else code = 404;
        } catch (Exception e) { code = 500; }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) { out.write(bytes); }
    }

    /** {"name": [rows whose fields equal the values]}, or {"name": null} when none does. */
    static String rows(String name, List<JSONObject> source, String field, String value, String field2, String value2) throws Exception {
        JSONArray out = new JSONArray();
        for (JSONObject row : source) {
            if (row.optString(field).equals(value) && (field2 == null || row.optString(field2).equals(value2))) out.put(row);
        }
        return new JSONObject().put(name, out.length() == 0 ? JSONObject.NULL : out).toString();
    }

    static Map<String, String> query(String raw) {
        Map<String, String> values = new HashMap<>();
        if (raw != null) for (String pair : raw.split("&")) {
            int split = pair.indexOf('=');
            if (split > 0) values.put(URLDecoder.decode(pair.substring(0, split), StandardCharsets.UTF_8),
                    URLDecoder.decode(pair.substring(split + 1), StandardCharsets.UTF_8));
        }
        return values;
    }
}
