// Stand-in for the PubNub pub/sub service and the clinic's login server, neither of which can be
// had here. It answers the requests that pubnub-gson 4.25 makes for the app on the JDK's
// HttpServer, keeping channels, history, presence and push registrations in memory, and answers
// login requests (RequestType 6) on the global channel from an accounts file.
// Run: java standin.PubNubServer PORT ACCOUNTS.json
package standin;

import au.com.lanriza.fdmessengerandroid.connection.PubNubSession;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class PubNubServer implements AutoCloseable {
    private static final long POLL_MILLIS = 20000;
    private static final String PRESENCE = "-pnpres";

    private static class Event {
        final String channel;
        final JsonElement payload;
        final long timetoken;
        final String publisher;

        Event(String channel, JsonElement payload, long timetoken, String publisher) {
            this.channel = channel;
            this.payload = payload;
            this.timetoken = timetoken;
            this.publisher = publisher;
        }
    }

    private final HttpServer server;
    private final ExecutorService executor;
    private final Map<String, JsonObject> accounts = new HashMap<>();
    private final List<Event> events = new ArrayList<>();
    /**
     * Occupants leave only through an explicit leave request; nothing here expires a uuid that
     * stops sending heartbeats, unlike PubNub, which drops it after the presence timeout and sends
     * a timeout event.
     */
    private final Map<String, Map<String, JsonElement>> occupants = new HashMap<>();
    /**
     * Registrations are only recorded: publishing never forwards a message to the registered
     * devices, unlike PubNub, which passes the push payload on to the push service for each
     * registered token.
     */
    private final Map<String, Set<String>> pushChannels = new HashMap<>();
    private long lastTimetoken;
    private boolean closed;

    public static void main(String[] args) throws IOException {
        new PubNubServer(Integer.parseInt(args[0]), Paths.get(args[1]));
        System.out.println("PubNub stand-in listening on 127.0.0.1:" + args[0]);
    }

    public PubNubServer(int port, Path accountsFile) throws IOException {
        for (JsonElement account : parse(Files.readString(accountsFile)).getAsJsonArray()) {
            accounts.put(account.getAsJsonObject().get("Email").getAsString().toLowerCase(), account.getAsJsonObject());
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        executor = Executors.newCachedThreadPool();
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** The channels that a device token is registered on for push. */
    public synchronized Set<String> pushChannels(String token) {
        return new LinkedHashSet<>(pushChannels.getOrDefault(token, new LinkedHashSet<>()));
    }

    @Override
    public void close() {
        server.stop(0);
        synchronized (this) {
            closed = true;
            notifyAll();
        }
        executor.shutdownNow();
    }

    private void handle(HttpExchange exchange) throws IOException {
        String[] path = exchange.getRequestURI().getRawPath().split("/");
        for (int i = 0; i < path.length; i++) {
            path[i] = decode(path[i]);
        }
        Map<String, String> query = new HashMap<>();
        String rawQuery = exchange.getRequestURI().getRawQuery();
        for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
            int eq = pair.indexOf('=');
            query.put(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1)));
        }
        JsonElement response;
        try {
            response = route(path, query);
        } catch (RuntimeException e) {
            respond(exchange, 400, error(400, e.toString()));
            return;
        }
        if (response == null) {
            respond(exchange, 404, error(404, "Not Found"));
        } else {
            respond(exchange, 200, response.toString());
        }
    }

    private static String error(int status, String message) {
        JsonObject error = new JsonObject();
        error.addProperty("status", status);
        error.addProperty("error", true);
        error.addProperty("message", message);
        return error.toString();
    }

    private JsonElement route(String[] path, Map<String, String> query) {
        String uuid = query.get("uuid");
        // The publish and subscribe keys in the path, and the publish signature, are never
        // checked, so any keys are accepted; PubNub rejects keys it does not know.
        String kind = String.join("/", Arrays.copyOfRange(path, 1, Math.min(path.length, 4)));
        if (kind.equals("time/0")) {
            JsonArray time = new JsonArray();
            time.add(nextTimetoken());
            return time;
        } else if (kind.startsWith("v2/subscribe/")) {
            // Only channels named in the path are matched; a channel-group query parameter is
            // ignored, unlike PubNub, which also delivers messages from the groups it names.
            List<String> channels = split(path[4]);
            updatePresence(uuid, channels, query.get("state"));
            return subscribe(channels, Long.parseLong(query.getOrDefault("tt", "0")));
        } else if (kind.startsWith("publish/")) {
            return publish(path[5], parse(path[7]), uuid);
        } else if (kind.equals("v2/history/sub-key")) {
            return history(path[6], query);
        } else if (kind.equals("v2/presence/sub_key")) {
            return hereNow(path[6], query.containsKey("state") && !query.get("state").equals("0"));
        } else if (kind.equals("v2/presence/sub-key") && path.length > 9 && path[9].equals("data")) {
            return setState(path[8], split(path[6]), parse(query.get("state")));
        } else if (kind.equals("v2/presence/sub-key") && path[path.length - 1].equals("leave")) {
            leave(uuid, split(path[6]));
            return status("leave");
        } else if (kind.equals("v2/presence/sub-key") && path[path.length - 1].equals("heartbeat")) {
            updatePresence(uuid, split(path[6]), query.get("state"));
            return status(null);
        } else if (kind.equals("v1/push/sub-key")) {
            return push(path[6], query);
        }
        return null;
    }

    private synchronized long nextTimetoken() {
        lastTimetoken = Math.max(System.currentTimeMillis() * 10000, lastTimetoken + 1);
        return lastTimetoken;
    }

    private synchronized long addEvent(String channel, JsonElement payload, String publisher) {
        long timetoken = nextTimetoken();
        events.add(new Event(channel, payload, timetoken, publisher));
        notifyAll();
        return timetoken;
    }

    private synchronized JsonObject subscribe(List<String> channels, long since) {
        long deadline = System.currentTimeMillis() + POLL_MILLIS;
        JsonArray messages = new JsonArray();
        long timetoken = since == 0 ? nextTimetoken() : since;
        while (since != 0 && messages.size() == 0 && !closed && System.currentTimeMillis() < deadline) {
            for (Event event : events) {
                if (event.timetoken > since && channels.contains(event.channel)) {
                    JsonObject message = new JsonObject();
                    message.addProperty("a", "0");
                    message.addProperty("f", 0);
                    message.addProperty("c", event.channel);
                    message.add("d", event.payload);
                    message.addProperty("i", event.publisher);
                    JsonObject published = new JsonObject();
                    published.addProperty("t", String.valueOf(event.timetoken));
                    published.addProperty("r", 1);
                    message.add("p", published);
                    messages.add(message);
                    timetoken = event.timetoken;
                }
            }
            if (messages.size() == 0) {
                try {
                    wait(Math.max(1, deadline - System.currentTimeMillis()));
                } catch (InterruptedException e) {
                    break;
                }
            }
        }
        JsonObject cursor = new JsonObject();
        cursor.addProperty("t", String.valueOf(timetoken));
        cursor.addProperty("r", 1);
        JsonObject response = new JsonObject();
        response.add("t", cursor);
        response.add("m", messages);
        return response;
    }

    private JsonArray publish(String channel, JsonElement message, String publisher) {
        long timetoken = addEvent(channel, message, publisher);
        JsonArray response = new JsonArray();
        response.add(1);
        response.add("Sent");
        response.add(String.valueOf(timetoken));
        if (channel.equals(PubNubSession.PUBNUB_GLOBAL_CHANNEL) && message.isJsonObject()
                && message.getAsJsonObject().has("RequestType")
                && message.getAsJsonObject().get("RequestType").getAsInt() == 6) {
            addEvent(channel, logIn(message.getAsJsonObject()), "clinic-server");
        }
        return response;
    }

    /** The clinic server's answer: the account's details on Success (1), else InvalidLogin (3). */
    private JsonObject logIn(JsonObject request) {
        JsonObject account = accounts.get(request.get("Email").getAsString().toLowerCase());
        JsonObject reply = new JsonObject();
        if (account != null && account.get("Password").getAsString().equalsIgnoreCase(request.get("Password").getAsString())) {
            for (Map.Entry<String, JsonElement> field : account.entrySet()) {
                if (!field.getKey().equals("Email") && !field.getKey().equals("Password")) {
                    reply.add(field.getKey(), field.getValue());
                }
            }
            reply.addProperty("Status", 1);
        } else {
            reply.addProperty("Status", 3);
        }
        reply.add("GUID", request.get("GUID"));
        return reply;
    }

    private synchronized JsonArray history(String channel, Map<String, String> query) {
        // The reverse parameter is ignored and count has no upper bound here, so the newest count
        // events in range are always returned; PubNub caps count at 100 and, with reverse set,
        // pages from the oldest end.
        long end = Long.parseLong(query.getOrDefault("end", "0"));
        long start = Long.parseLong(query.getOrDefault("start", String.valueOf(Long.MAX_VALUE)));
        int count = Integer.parseInt(query.getOrDefault("count", "100"));
        boolean includeToken = "true".equals(query.get("include_token"));
        List<Event> found = new ArrayList<>();
        for (Event event : events) {
            if (event.channel.equals(channel) && event.timetoken >= end && event.timetoken < start) {
                found.add(event);
            }
        }
        found = found.subList(Math.max(0, found.size() - count), found.size());
        JsonArray messages = new JsonArray();
        for (Event event : found) {
            JsonObject item = new JsonObject();
            item.add("message", event.payload);
            item.addProperty("timetoken", event.timetoken);
            messages.add(includeToken ? item : event.payload);
        }
        JsonArray response = new JsonArray();
        response.add(messages);
        response.add(found.isEmpty() ? 0 : found.get(0).timetoken);
        response.add(found.isEmpty() ? 0 : found.get(found.size() - 1).timetoken);
        return response;
    }

    private synchronized JsonObject hereNow(String channel, boolean includeState) {
        JsonArray uuids = new JsonArray();
        Map<String, JsonElement> present = occupants.getOrDefault(channel, new LinkedHashMap<>());
        for (Map.Entry<String, JsonElement> occupant : present.entrySet()) {
            JsonObject item = new JsonObject();
            item.addProperty("uuid", occupant.getKey());
            if (includeState && !occupant.getValue().isJsonNull()) {
                item.add("state", occupant.getValue());
            }
            uuids.add(item);
        }
        JsonObject response = status(null);
        response.addProperty("occupancy", present.size());
        response.add("uuids", uuids);
        return response;
    }

    /** Joins the uuid to each channel it names, with the state that the client sends along. */
    private synchronized void updatePresence(String uuid, List<String> channels, String state) {
        JsonObject states = state == null ? new JsonObject() : parse(state).getAsJsonObject();
        for (String channel : channels) {
            if (channel.endsWith(PRESENCE)) {
                continue;
            }
            Map<String, JsonElement> present = occupants.computeIfAbsent(channel, c -> new LinkedHashMap<>());
            JsonElement known = present.get(uuid);
            present.put(uuid, states.has(channel) ? states.get(channel) : known == null ? JsonNull.INSTANCE : known);
            if (known == null) {
                presenceEvent(channel, "join", uuid, null);
            }
        }
    }

    private synchronized JsonObject setState(String uuid, List<String> channels, JsonElement state) {
        for (String channel : channels) {
            occupants.computeIfAbsent(channel, c -> new LinkedHashMap<>()).put(uuid, state);
            presenceEvent(channel, "state-change", uuid, state);
        }
        JsonObject response = status(null);
        response.add("payload", state);
        return response;
    }

    private synchronized void leave(String uuid, List<String> channels) {
        for (String channel : channels) {
            Map<String, JsonElement> present = occupants.get(channel);
            if (present != null && present.remove(uuid) != null) {
                presenceEvent(channel, "leave", uuid, null);
            }
        }
    }

    private void presenceEvent(String channel, String action, String uuid, JsonElement state) {
        JsonObject event = new JsonObject();
        event.addProperty("action", action);
        event.addProperty("uuid", uuid);
        event.addProperty("timestamp", System.currentTimeMillis() / 1000);
        event.addProperty("occupancy", occupants.get(channel).size());
        if (state != null) {
            event.add("data", state);
        }
        addEvent(channel + PRESENCE, event, uuid);
    }

    private synchronized JsonArray push(String token, Map<String, String> query) {
        Set<String> channels = pushChannels.computeIfAbsent(token, t -> new LinkedHashSet<>());
        if (query.containsKey("add")) {
            channels.addAll(split(query.get("add")));
        }
        if (query.containsKey("remove")) {
            channels.removeAll(split(query.get("remove")));
        }
        JsonArray response = new JsonArray();
        response.add(1);
        response.add("Modified Channels");
        return response;
    }

    private static JsonObject status(String action) {
        JsonObject response = new JsonObject();
        response.addProperty("status", 200);
        response.addProperty("message", "OK");
        if (action != null) {
            response.addProperty("action", action);
        }
        response.addProperty("service", "Presence");
        return response;
    }

    private static List<String> split(String channels) {
        return new ArrayList<>(Arrays.asList(channels.split(",")));
    }

    private static JsonElement parse(String json) {
        return new JsonParser().parse(json);
    }

    private static String decode(String text) {
        return URLDecoder.decode(text.replace("+", "%2B"), StandardCharsets.UTF_8);
    }

    private static void respond(HttpExchange exchange, int code, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
