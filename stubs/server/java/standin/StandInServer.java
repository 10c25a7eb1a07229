/*
 * Stand-in for the app's server (the paths under /dispatch/), for the tests and the start only:
 * a JDK HTTP server on this machine that keeps what it is sent in memory, per installation token,
 * and answers from that and from the games and campaigns in stubs/server/resources/standin.json.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StandInServer {
    private static StandInServer instance;
    private static HttpServer server;

    private final Map<String, JSONObject> users = new ConcurrentHashMap<>();
    private final JSONArray games;
    private final JSONArray campaigns;
    private final Map<String, JSONArray> plays = new HashMap<>();
    private final Map<String, Set<Integer>> claimedRewards = new HashMap<>();
    private final Map<String, JSONObject> invites = new HashMap<>();
    private final Random random = new Random();

    private StandInServer(JSONObject data) throws JSONException {
        games = data.getJSONArray("games");
        campaigns = data.getJSONArray("campaigns");
    }

    /** Starts the server on localhost at that port, once for this process. */
    public static synchronized void start(int port) throws IOException, JSONException {
        if (instance != null) return;
        try (InputStream in = StandInServer.class.getResourceAsStream("/standin.json")) {
            instance = new StandInServer(new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)));
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/dispatch/", instance::handle);
        server.start();
    }

    /** Stops answering, as when the network is down, until start is called again. */
    public static synchronized void stop() {
        server.stop(0);
        instance = null;
    }

    /** What the app registered for that installation token, or null. */
    public static JSONObject user(String token) {
        return instance.users.get(token);
    }

    private void handle(HttpExchange exchange) throws IOException {
        byte[] body = exchange.getRequestBody().readAllBytes();
        Map<String, String> query = decode(exchange.getRequestURI().getRawQuery());
        String token = query.get("token");
        JSONObject answer;
        try {
            switch (exchange.getRequestURI().getPath()) {
                case "/dispatch/game/user/": answer = register(token, query); break;
                case "/dispatch/game/get/": answer = game(query); break;
                case "/dispatch/game/all": answer = success(games); break;
                case "/dispatch/play/finish/": answer = finish(token, query); break;
                case "/dispatch/play/get/": answer = success(plays.getOrDefault(token, new JSONArray())); break;
                case "/dispatch/game/get-active-campaign/": answer = activeCampaign(token); break;
                case "/dispatch/game/get-campaigns/": answer = success(campaigns); break;
                case "/dispatch/game/get-reward/": answer = reward(token, Integer.parseInt(query.get("campaign"))); break;
                case "/dispatch/invite/add/": answer = addInvite(token, query, exchange.getRequestHeaders().getFirst("Content-Type"), body); break;
                case "/dispatch/invite/get/": answer = invites.containsKey(query.get("id")) ? success(invites.get(query.get("id"))) : refused(null); break;
                default: answer = null;
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        int status = answer == null ? 404 : 200;
        byte[] out = (answer == null ? "{\"success\": false}" : answer.toString()).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, out.length);
        exchange.getResponseBody().write(out);
        exchange.close();
    }

    private JSONObject register(String token, Map<String, String> query) throws JSONException {
        if (isEmpty(query.get("username")) || isEmpty(query.get("firebaseToken"))) {
            return refused("A user needs a name and a messaging token.");
        }
        users.put(token, new JSONObject(query));
        return success(null);
    }

    /** A game by id, or a random game of a type; null (404) when there is none. */
    private JSONObject game(Map<String, String> query) throws JSONException {
        JSONArray found = new JSONArray();
        for (int i = 0; i < games.length(); i++) {
            JSONObject game = games.getJSONObject(i);
            if (String.valueOf(game.getInt("id")).equals(query.get("id")) || game.getString("type").equals(query.get("type"))) {
                found.put(game);
            }
        }
        return found.length() == 0 ? null : found.getJSONObject(random.nextInt(found.length()));
    }

    private JSONObject finish(String token, Map<String, String> query) throws JSONException {
        JSONObject play = new JSONObject(query);
        play.remove("token");
        play.put("time", System.currentTimeMillis());
        plays.computeIfAbsent(token, t -> new JSONArray()).put(play);
        return success(null);
    }

    /** The first active campaign whose reward this user has not claimed yet. */
    private JSONObject activeCampaign(String token) throws JSONException {
        for (int i = 0; i < campaigns.length(); i++) {
            JSONObject campaign = campaigns.getJSONObject(i);
            if (campaign.getBoolean("active") && !claimedRewards.getOrDefault(token, Set.of()).contains(campaign.getInt("id"))) {
                return success(campaign);
            }
        }
        return refused(null);
    }

    private JSONObject reward(String token, int campaignId) throws JSONException {
        JSONObject active = activeCampaign(token).optJSONObject("data");
        if (active == null || active.getInt("id") != campaignId) {
            return refused("There is no reward for this campaign.");
        }
        claimedRewards.computeIfAbsent(token, t -> new HashSet<>()).add(campaignId);
        return success(new JSONObject().put("link", active.getString("reward")));
    }

    /** A message comes as the form field "value", an image as the one file of a multipart body. */
    private JSONObject addInvite(String token, Map<String, String> query, String contentType, byte[] body) throws JSONException {
        JSONObject invite = new JSONObject().put("ID", query.get("id")).put("type", query.get("type")).put("from", token);
        if ("message".equals(query.get("type"))) {
            invite.put("message", decode(new String(body, StandardCharsets.UTF_8)).get("value"));
        } else if (contentType != null && contentType.contains("boundary=")) {
            // ISO-8859-1 keeps one char per byte, so the indices below are byte offsets.
            String raw = new String(body, StandardCharsets.ISO_8859_1);
            String boundary = "--" + contentType.substring(contentType.indexOf("boundary=") + 9);
            int headers = raw.indexOf(boundary) + boundary.length();
            int start = raw.indexOf("\r\n\r\n", headers) + 4;
            int end = raw.indexOf("\r\n" + boundary, start);
            String name = raw.substring(raw.indexOf("filename=\"", headers) + 10, raw.indexOf("\"\r\n", headers));
            String type = URLConnection.guessContentTypeFromName(name);
            byte[] file = Arrays.copyOfRange(body, start, end);
            invite.put("name", name).put("image", "data:" + (type == null ? "application/octet-stream" : type)
                    + ";base64," + Base64.getEncoder().encodeToString(file));
        }
        if (!invite.has("message") && !invite.has("image")) {
            return refused("An invite needs a message or an image.");
        }
        invites.put(query.get("id"), invite);
        return success(null);
    }

    private static JSONObject success(Object data) throws JSONException {
        JSONObject answer = new JSONObject().put("success", true);
        return data == null ? answer : answer.put("data", data);
    }

    private static JSONObject refused(String message) throws JSONException {
        JSONObject answer = new JSONObject().put("success", false);
        return message == null ? answer : answer.put("message", message);
    }

    private static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }

    private static Map<String, String> decode(String form) {
        Map<String, String> values = new HashMap<>();
        if (form == null || form.isEmpty()) return values;
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            values.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return values;
    }
}
