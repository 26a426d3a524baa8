// Stand-in for the EasyPay API and the push (FCM) send endpoint, servers that can't be had here: a
// small HTTP server on 127.0.0.1 that does the actions the app posts, from its own data in
// easypay.json (mobile money accounts, bill accounts, internet bundles, providers), and keeps every
// push message posted to it.
package easypay;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class EasyPayServer {

    private static EasyPayServer running;

    /** The data: balances and outstanding bills change as the actions run. */
    public final JsonObject data;
    /** Every push message posted to the send endpoint, in order. */
    public final List<JsonObject> notifications = Collections.synchronizedList(new ArrayList<>());
    /** Every bill paid, as posted. */
    public final List<JsonObject> payments = Collections.synchronizedList(new ArrayList<>());

    private EasyPayServer() throws IOException {
        data = JsonParser.parseReader(new InputStreamReader(
                EasyPayServer.class.getResourceAsStream("/easypay.json"), StandardCharsets.UTF_8)).getAsJsonObject();
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        System.setProperty("cashless.all", base + "/api/");
        System.setProperty("cashless.notify", base + "/fcm/send");
    }

    /**
     * Starts the server once, on a free port, and points the settings "cashless.all" and
     * "cashless.notify" at it (read when the app's Cashless class loads).
     */
    public static synchronized EasyPayServer start() throws IOException {
        if (running == null) {
            running = new EasyPayServer();
        }
        return running;
    }

    private void handle(HttpExchange exchange) throws IOException {
        JsonObject reply;
        try {
            JsonObject request = JsonParser.parseReader(
                    new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8)).getAsJsonObject();
            // Push messages are only stored, never delivered to a device, and no Authorization key
            // is checked; the real FCM endpoint rejects a request without a valid server key.
            if (exchange.getRequestURI().getPath().startsWith("/fcm/")) {
                notifications.add(request);
                reply = new JsonObject();
                reply.addProperty("success", 1);
            } else {
                synchronized (this) {
                    reply = act(request);
                }
            }
        } catch (RuntimeException e) {
            reply = error("Bad request: " + e.getMessage());
        }
        byte[] body = reply.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        // Every reply has status 200, even for malformed JSON; the real FCM endpoint answers
        // malformed JSON with 400.
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private JsonObject act(JsonObject request) {
        String action = text(request, "action");
        String provider = text(request, "provider");
        if ("paybillbundles".equals(action)) {
            JsonArray bundles = data.getAsJsonObject("bundles").getAsJsonArray(provider);
            return bundles == null ? error("Unknown provider " + provider) : success(bundles);
        }
        long amount;
        try {
            amount = Long.parseLong(text(request, "amount"));
        } catch (NumberFormatException e) {
            amount = -1;
        }
        if ("paybilladvice".equals(action)) {
            JsonObject account = billAccount(provider, request);
            if (account == null) {
                return error("Invalid account number");
            }
            JsonObject advice = new JsonObject();
            advice.addProperty("outstanding", account.get("outstanding").getAsString());
            advice.addProperty("CustomerId", text(request, "account"));
            advice.addProperty("CustomerName", account.get("name").getAsString());
            return success(advice);
        }
        if (amount <= 0) {
            return error("Invalid amount");
        }
        JsonObject wallets = data.getAsJsonObject("mobilemoney");
        String phone = text(request, "phone");
        if ("mmdeposit".equals(action) || "mmpayout".equals(action)) {
            if (!wallets.has(phone)) {
                return error("Unknown mobile money number " + phone);
            }
            long balance = wallets.get(phone).getAsLong();
            if ("mmdeposit".equals(action) && balance < amount) {
                return error("TARGET_AUTHORIZATION_ERROR");
            }
            wallets.addProperty(phone, "mmdeposit".equals(action) ? balance - amount : balance + amount);
            return success(request.get("reference"));
        }
        if ("paybill".equals(action)) {
            JsonObject bills = data.getAsJsonObject("bills");
            if (bills.has(provider)) {
                JsonObject account = billAccount(provider, request);
                if (account == null) {
                    return error("Invalid account number");
                }
                account.addProperty("outstanding", account.get("outstanding").getAsLong() - amount);
            } else if (data.getAsJsonObject("bundles").has(provider)) {
                boolean own = false;
                for (JsonElement bundle : data.getAsJsonObject("bundles").getAsJsonArray(provider)) {
                    own |= bundle.getAsJsonObject().get("id").getAsString().equals(text(request, "bundleId"));
                }
                if (!own) {
                    return error("Invalid bundle");
                }
            } else if (!data.getAsJsonArray("airtime").contains(request.get("provider"))
                    && !data.getAsJsonArray("tv").contains(request.get("provider"))) {
                return error("Unknown provider " + provider);
            }
            payments.add(request);
            return success(request.get("reference"));
        }
        return error("Unknown action " + action);
    }

    /** The bill account named in the request, or null; a water account must match its location. */
    private JsonObject billAccount(String provider, JsonObject request) {
        JsonObject accounts = data.getAsJsonObject("bills").getAsJsonObject(provider);
        JsonObject account = accounts == null ? null : accounts.getAsJsonObject(text(request, "account"));
        if (account != null && account.has("location")
                && !account.get("location").getAsString().equals(text(request, "location"))) {
            return null;
        }
        return account;
    }

    private static String text(JsonObject request, String field) {
        JsonElement value = request.get(field);
        return value == null || value.isJsonNull() ? "" : value.getAsString();
    }

    private static JsonObject success(JsonElement result) {
        JsonObject reply = new JsonObject();
        reply.addProperty("success", 1);
        reply.add("data", result);
        return reply;
    }

    private static JsonObject error(String message) {
        JsonObject reply = new JsonObject();
        reply.addProperty("success", 0);
        reply.addProperty("errormsg", message);
        return reply;
    }
}
