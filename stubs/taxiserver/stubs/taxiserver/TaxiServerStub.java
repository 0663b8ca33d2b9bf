/*
 * An accept loop gives each connection its own daemon reader thread. handle is synchronized on the
 * stub, so requests from all connected apps change the state one at a time. Until a client's auth
 * matches the seed's driver, it gets no reply to any other command. A successful login sends the
 * auth reply, then the orders for park ids -1 and -2.
 */
package stubs.taxiserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the taxi dispatch server the app's Network talks to: a TCP server on 127.0.0.1, one
 * JSON object per line each way. It keeps its state in memory, seeded from a JSON file
 * (stubs/taxiserver/seed.json), answers each request from that state and changes it: a login that
 * does not match the seed is refused with its text, a started shift is on, a sent crew state is
 * current, a deleted card is gone, coordinates and alarms are recorded. push() sends any line, such
 * as a chat message, to every logged-in app. As a payment stand-in it refuses to add bank cards.
 */
public class TaxiServerStub {
    public static final String SEED_FILE = "stubs/taxiserver/seed.json";

    private final JsonObject state;
    private final List<Client> clients = new CopyOnWriteArrayList<>();
    private final List<JsonObject> gpsLog = Collections.synchronizedList(new ArrayList<>());
    private ServerSocket serverSocket;

    public TaxiServerStub(JsonObject seed) {
        state = seed.deepCopy();
    }

    public static JsonObject seed() throws IOException {
        return JsonParser.parseString(new String(Files.readAllBytes(Paths.get(SEED_FILE)), StandardCharsets.UTF_8)).getAsJsonObject();
    }

    public TaxiServerStub start() throws IOException {
        serverSocket = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        Thread thread = new Thread(this::accept, "taxi-server-stub");
        thread.setDaemon(true);
        thread.start();
        return this;
    }

    public int getPort() {
        return serverSocket.getLocalPort();
    }

    public void stop() throws IOException {
        serverSocket.close();
        for (Client client : clients) client.socket.close();
    }

    /**
     * The server's state as it is now (read it, don't change it while apps are connected).
     */
    public synchronized JsonObject getState() {
        return state.deepCopy();
    }

    public List<JsonObject> getGpsLog() {
        synchronized (gpsLog) {
            return new ArrayList<>(gpsLog);
        }
    }

    /**
     * Sends a line to every logged-in app.
     */
    public void push(String jsonLine) {
        for (Client client : clients) {
            if (client.loggedIn) client.send(JsonParser.parseString(jsonLine).getAsJsonObject());
        }
    }

    private void accept() {
        try {
            while (true) {
                Client client = new Client(serverSocket.accept());
                clients.add(client);
                Thread thread = new Thread(client::read, "taxi-server-stub-client");
                thread.setDaemon(true);
                thread.start();
            }
        } catch (IOException e) {
            // closed by stop()
        }
    }

    private class Client {
        final Socket socket;
        volatile boolean loggedIn = false;

        Client(Socket socket) {
            this.socket = socket;
        }

        void read() {
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    JsonObject request = JsonParser.parseString(line).getAsJsonObject();
                    if (request.get("cmd").getAsString().equals("auth") || loggedIn) handle(this, request);
                }
            } catch (IOException e) {
                // the app closed the link
            } finally {
                clients.remove(this);
            }
        }

        synchronized void send(JsonObject message) {
            try {
                OutputStream out = socket.getOutputStream();
                out.write((message + "\n").getBytes(StandardCharsets.UTF_8));
                out.flush();
            } catch (IOException e) {
                clients.remove(this);
            }
        }
    }

    private static JsonObject message(String cmd) {
        JsonObject json = new JsonObject();
        json.addProperty("cmd", cmd);
        return json;
    }

    private synchronized void handle(Client client, JsonObject request) {
        String cmd = request.get("cmd").getAsString();
        JsonObject reply;
        switch (cmd) {
            case "auth":
                login(client, request);
                return;
            case "gps":
                gpsLog.add(request);
                state.add("lastPosition", request);
                return;
            case "shifts":
                reply = message("shifts");
                reply.add("shifts", state.get("shifts"));
                break;
            case "startShift":
                reply = message("startShift");
                reply.addProperty("code", startShift(request.get("id").getAsInt()));
                reply.add("balance", state.get("balance"));
                break;
            case "offShift":
                state.addProperty("onShift", false);
                reply = message("shift");
                reply.addProperty("onShift", false);
                break;
            case "crewState":
                state.add("currentState", request.get("id"));
                reply = crewStates();
                break;
            case "parkInfo":
                reply = orders(request.get("id").getAsInt());
                break;
            case "alarm":
                state.addProperty("alarms", state.has("alarms") ? state.get("alarms").getAsInt() + 1 : 1);
                reply = message("alarm");
                break;
            case "bankCards":
                reply = message("bankCards");
                if (state.get("payError").getAsBoolean()) reply.addProperty("error", 0);
                else reply.add("cards", state.get("bankCards"));
                break;
            case "deleteBankCard":
                removeWithId(state.getAsJsonArray("bankCards"), request.get("id").getAsInt());
                reply = message("bankCardDeleted");
                reply.add("id", request.get("id"));
                break;
            case "addBankCard":
                reply = message("addBankCard");
                reply.addProperty("ok", false);
                reply.addProperty("error", 0);
                break;
            case "examPhoto":
                JsonObject exam = state.getAsJsonObject("photoExam");
                removeWithId(exam.getAsJsonArray("angles"), request.get("angleId").getAsInt());
                exam.addProperty("needPlan", exam.getAsJsonArray("angles").size() > 0);
                state.addProperty("examPhotos", state.has("examPhotos") ? state.get("examPhotos").getAsInt() + 1 : 1);
                reply = exam.deepCopy();
                reply.addProperty("cmd", "photoExam");
                break;
            default:
                return;
        }
        client.send(reply);
    }

    private void login(Client client, JsonObject request) {
        JsonObject driver = state.getAsJsonObject("driver");
        JsonObject reply = message("auth");
        if (!driver.get("login").getAsString().equals(request.get("login").getAsString())
                || !driver.get("password").getAsString().equals(request.get("password").getAsString())) {
            reply.addProperty("ok", false);
            reply.add("text", state.get("wrongAuthText"));
            client.send(reply);
            return;
        }
        client.loggedIn = true;
        reply.addProperty("ok", true);
        reply.addProperty("time", System.currentTimeMillis());
        reply.add("settings", state.get("settings"));
        JsonObject driverInfo = driver.deepCopy();
        driverInfo.remove("password");
        reply.add("driver", driverInfo);
        for (String key : new String[]{"balance", "onShift", "order", "parkings", "photoExam"}) {
            if (state.has(key)) reply.add(key, state.get(key));
        }
        JsonObject states = crewStates();
        reply.add("crewStates", states.get("crewStates"));
        reply.add("currentState", states.get("currentState"));
        client.send(reply);
        client.send(orders(-1));
        client.send(orders(-2));
    }

    /**
     * 12 for an unknown shift, 14 without coordinates where the server needs them, 11 when a paid
     * shift costs more than the balance, else 0 and the driver is on shift.
     */
    private int startShift(int id) {
        JsonObject shift = null;
        for (JsonElement element : state.getAsJsonArray("shifts")) {
            if (element.getAsJsonObject().get("id").getAsInt() == id) shift = element.getAsJsonObject();
        }
        if (shift == null) return 12;
        if (state.getAsJsonObject("settings").get("useFinishShiftWithoutCoords").getAsBoolean() && !state.has("lastPosition")) return 14;
        float balance = state.get("balance").getAsFloat();
        float cost = shift.get("cost").getAsFloat();
        if (shift.get("needBuy").getAsBoolean()) {
            if (cost > balance) return 11;
            state.addProperty("balance", balance - cost);
        }
        state.addProperty("onShift", true);
        return 0;
    }

    private JsonObject crewStates() {
        JsonObject reply = message("crewStates");
        reply.add("crewStates", state.get("crewStates"));
        reply.add("currentState", state.get("currentState"));
        return reply;
    }

    private JsonObject orders(int parkId) {
        JsonArray list = new JsonArray();
        for (JsonElement element : state.getAsJsonArray("orders")) {
            if (element.getAsJsonObject().get("parkId").getAsInt() == parkId) list.add(element);
        }
        JsonObject reply = message("orders");
        reply.addProperty("parkId", parkId);
        reply.add("orders", list);
        return reply;
    }

    private static void removeWithId(JsonArray array, int id) {
        for (int i = array.size() - 1; i >= 0; i--) {
            if (array.get(i).getAsJsonObject().get("id").getAsInt() == id) array.remove(i);
        }
    }
}
