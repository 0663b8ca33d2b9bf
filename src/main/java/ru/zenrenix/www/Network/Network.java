/*
 * Keeps one TCP link to the taxi server on a background thread, re-connecting 5 seconds after each
 * loss. Each line read is parsed there and posted to the main thread, where handle passes it by
 * its "cmd" to Core, CrewStates, ShiftManager and the storages. Outgoing requests are written by a
 * single writer thread in the order they were sent. restart bumps a generation counter; the
 * reading thread and every posted task check it, so work of an older link ends quietly instead of
 * touching the state of the new one.
 */
package ru.zenrenix.www.Network;

import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import ru.zenrenix.www.Core;
import ru.zenrenix.www.CrewStates;
import ru.zenrenix.www.Preferences;
import ru.zenrenix.www.ServerSettings;
import ru.zenrenix.www.Storage.Accounts.AccountsStorage;
import ru.zenrenix.www.Storage.BankCard.BankCardStorage;
import ru.zenrenix.www.Storage.Photo.CameraAngle;
import ru.zenrenix.www.Storage.Photo.CameraAngleList;
import ru.zenrenix.www.Storage.Photo.PhotoExams;
import ru.zenrenix.www.Storage.Photo.PhotoStorage;
import ru.zenrenix.www.Storage.Priority.PriorityStorage;
import ru.zenrenix.www.Storage.Shift.ShiftList;
import ru.zenrenix.www.Storage.Shift.ShiftManager;
import ru.zenrenix.www.core.data.network.ChatNetwork;
import ru.zenrenix.www.misc.DriverInfo;
import ru.zenrenix.www.misc.ParkingItem;
import ru.zenrenix.www.utils.Logger;

/**
 * The app's client of the taxi server: one TCP link to the host and port from Preferences, one JSON
 * object per line each way. What the server sends is handed on the main thread to the classes that
 * keep it.
 */
public class Network {
    private static final int CONNECT_TIMEOUT = 5000;
    private static final int RECONNECT_DELAY = 5000;

    /**
     * Taken as the photo exam when the auth answer has none: no plan and no angles.
     */
    private static final JsonObject NO_PHOTO_EXAM = JsonParser.parseString("{\"needPlan\":false,\"angles\":[]}").getAsJsonObject();

    private static Network instance;

    private final ChatNetwork chatNetwork = new ChatNetwork();
    private final ExecutorService writer = Executors.newSingleThreadExecutor();
    private Handler mainHandler;
    /**
     * Volatile, since the reading thread, the main thread and the writer thread all use these
     * fields.
     */
    private volatile Socket socket;
    private volatile boolean connected = false;
    /**
     * Bumped on each restart, so a link of older settings stops quietly.
     */
    private volatile int generation = 0;

    public static synchronized Network getInstance() {
        if (instance == null) instance = new Network();
        return instance;
    }

    public ChatNetwork getChatNetwork() {
        return chatNetwork;
    }

    public boolean isConnectionServer() {
        return connected;
    }

    /**
     * Drops the current link and connects again with the current settings, if they are complete.
     */
    public synchronized void restart() {
        // Bumped before the socket closes, so the old reading thread, woken by the close, already
        // sees a newer generation and returns.
        generation++;
        closeSocket();
        connected = false;
        // A fresh handler on the main looper each time; tasks posted by an older link are still
        // dropped by their generation check.
        mainHandler = new Handler(Looper.getMainLooper());
        Core.setConnected(false);
        // With incomplete settings no thread starts and the app stays disconnected until the next
        // restart.
        if (Preferences.isEmptyNetworkPreference()) return;
        // Settings are copied now, so later changes to Preferences take effect only on the next
        // restart.
        final int myGeneration = generation;
        final String host = Preferences.getHost();
        final int port = Preferences.getPort();
        final String login = Preferences.getLogin();
        final String password = Preferences.getPassword();
        Thread thread = new Thread(() -> run(myGeneration, host, port, login, password), "taxi-server");
        // A daemon thread does not keep the process alive.
        thread.setDaemon(true);
        thread.start();
    }

    private void run(int myGeneration, String host, int port, String login, String password) {
        // Each pass is one link: connect, log in, read until it ends, then wait and try again,
        // while this thread's generation is still current.
        while (myGeneration == generation) {
            try (Socket s = new Socket()) {
                s.connect(new InetSocketAddress(host, port), CONNECT_TIMEOUT);
                // Locked together with restart, so a restart that came during connect is seen here
                // and the new socket is closed by try-with-resources instead of being stored.
                synchronized (this) {
                    if (myGeneration != generation) return;
                    socket = s;
                    connected = true;
                }
                post(myGeneration, () -> Core.setConnected(true));
                // The login is the first line sent on each new link.
                JsonObject auth = request("auth");
                auth.addProperty("login", login);
                auth.addProperty("password", password);
                // Sent on this link's own socket instead of the field, which a restart may already
                // have cleared.
                send(s, auth);
                BufferedReader reader = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
                String line;
                // readLine gives null once the server closes the link; a restart makes it throw,
                // which the catch below takes.
                while ((line = reader.readLine()) != null && myGeneration == generation) {
                    // A line that is not a JSON object throws here, which ends this link and leads
                    // to a reconnect.
                    final JsonObject message = JsonParser.parseString(line).getAsJsonObject();
                    // The main looper runs posted tasks in order, so messages are handled in the
                    // order they arrived.
                    post(myGeneration, () -> handle(message));
                }
            } catch (Exception e) {
                Logger.error("taxi server: " + e.getMessage());
            }
            // After a restart the new generation owns connected and Core's state, so this thread
            // leaves them alone.
            if (myGeneration != generation) return;
            connected = false;
            post(myGeneration, () -> Core.setConnected(false));
            try {
                Thread.sleep(RECONNECT_DELAY);
            } catch (InterruptedException e) {
                // An interrupt during the wait ends the thread for good.
                return;
            }
        }
    }

    private void post(int myGeneration, Runnable runnable) {
        // The generation is checked when the task runs, not when it is posted, since a restart may
        // come in between.
        mainHandler.post(() -> {
            if (myGeneration == generation) runnable.run();
        });
    }

    private void closeSocket() {
        // The field is cleared first, so sends made after this drop their lines instead of writing
        // to a closed socket.
        Socket s = socket;
        socket = null;
        if (s != null) {
            try {
                s.close();
            } catch (Exception ignored) {
            }
        }
    }

    private static JsonObject request(String cmd) {
        JsonObject json = new JsonObject();
        json.addProperty("cmd", cmd);
        return json;
    }

    private void send(JsonObject json) {
        send(socket, json);
    }

    /**
     * The line is built on the caller's thread, and the single writer thread keeps every line
     * whole and in order across callers. A write error is only logged.
     */
    private void send(final Socket s, JsonObject json) {
        // With no link, for example before the first connect, the message is dropped without
        // notice.
        if (s == null) return;
        final byte[] line = (json.toString() + "\n").getBytes(StandardCharsets.UTF_8);
        writer.execute(() -> {
            try {
                OutputStream out = s.getOutputStream();
                out.write(line);
                out.flush();
            } catch (Exception e) {
                Logger.error("taxi server send: " + e.getMessage());
            }
        });
    }

    public void sendGPS(float lon, float lat, float speed, float bearing, int provider) {
        JsonObject json = request("gps");
        json.addProperty("lon", lon);
        json.addProperty("lat", lat);
        json.addProperty("speed", speed);
        json.addProperty("bearing", bearing);
        json.addProperty("provider", provider);
        send(json);
    }

    /**
     * Opens the shift choice; its screen asks for the shifts itself.
     */
    public void prepareBeforeStartShift() {
        if (Core.getMainActivity() != null) Core.getMainActivity().showStartShift();
    }

    public void sendShiftForSelect() {
        send(request("shifts"));
    }

    public void sendStartShift(int shiftId, boolean buy) {
        JsonObject json = request("startShift");
        json.addProperty("id", shiftId);
        json.addProperty("buy", buy);
        send(json);
    }

    public void sendOffShift() {
        send(request("offShift"));
    }

    public void sendParkInfoReq(int parkId) {
        JsonObject json = request("parkInfo");
        json.addProperty("id", parkId);
        send(json);
    }

    public void sendCrewState(int stateId) {
        JsonObject json = request("crewState");
        json.addProperty("id", stateId);
        send(json);
    }

    public void sendAlarm() {
        send(request("alarm"));
    }

    public void requestBankCards() {
        send(request("bankCards"));
    }

    public void deleteBankCard(int cardId) {
        JsonObject json = request("deleteBankCard");
        json.addProperty("id", cardId);
        send(json);
    }

    public void addBankCard() {
        send(request("addBankCard"));
    }

    /**
     * NO_WRAP keeps the Base64 text free of line breaks, which would split the one-line message.
     */
    public void sendExamPhoto(int angleId, byte[] jpeg) {
        JsonObject json = request("examPhoto");
        json.addProperty("angleId", angleId);
        json.addProperty("photo", Base64.encodeToString(jpeg, Base64.NO_WRAP));
        send(json);
    }

    /**
     * Runs on the main thread through post; a cmd with no case here is only logged.
     */
    private void handle(JsonObject message) {
        String cmd = message.get("cmd").getAsString();
        switch (cmd) {
            case "auth":
                handleAuth(message);
                break;
            case "driver":
                // One "driver" message updates both the driver info and the priority storage.
                DriverInfo.update(message);
                PriorityStorage.INSTANCE.update(message);
                break;
            case "block":
                Core.setDriverBlockUntil(message.get("until").getAsLong());
                break;
            case "crewStates":
                CrewStates.update(message);
                break;
            case "parkings":
                Core.setParkingList(parseParkings(message.getAsJsonArray("parkings")));
                break;
            case "orders":
                Core.setOrders(message.get("parkId").getAsInt(), parseOrders(message.getAsJsonArray("orders")));
                break;
            case "order":
                Core.getTaximeterData().setExistOrder(message.get("exist").getAsBoolean());
                break;
            case "shifts":
                Core.setShiftList(new ShiftList(message.getAsJsonArray("shifts")));
                break;
            case "startShift":
                AccountsStorage.INSTANCE.update(message);
                // Accounts are updated before the result code reaches ShiftManager.
                ShiftManager.onStartShiftResult(message.get("code").getAsInt());
                break;
            case "shift":
                ShiftManager.setOnShift(message.get("onShift").getAsBoolean());
                break;
            case "alarm":
                Core.showToast(ru.zenrenix.www.R.string.s_alarm_sent);
                break;
            case "bankCards":
            // All three bank card answers go to the same storage, which tells them apart.
            case "bankCardDeleted":
            case "addBankCard":
                BankCardStorage.getInstance().handle(message);
                break;
            case "photoExam":
                setPhotoExam(message);
                break;
            case "chat":
                chatNetwork.onMessage(message);
                break;
            case "clientHistory":
                chatNetwork.onClientHistory(message);
                break;
            default:
                Logger.info("taxi server: unknown " + cmd);
        }
    }

    /**
     * A refused login only stores the server's text; all the rest stays as it was.
     */
    private void handleAuth(JsonObject message) {
        if (!message.get("ok").getAsBoolean()) {
            Core.setAuth(false, message.get("text").getAsString());
            return;
        }
        // The server time is set first, so that the block time set below is compared against the
        // server's clock.
        Core.setServerTime(message.get("time").getAsLong());
        ServerSettings.update(message.getAsJsonObject("settings"));
        AccountsStorage.INSTANCE.update(message);
        JsonObject driver = message.getAsJsonObject("driver");
        DriverInfo.update(driver);
        PriorityStorage.INSTANCE.update(driver);
        Core.getTaximeterData().setExistOrder(message.get("order").getAsBoolean());
        Core.setDriverBlockUntil(driver.get("blockUntil").getAsLong());
        ShiftManager.setOnShift(message.get("onShift").getAsBoolean());
        // The login counts as done only after settings, accounts, driver, order, block and shift
        // are stored, but before crew states and parkings, so their listeners already see a
        // logged-in driver.
        Core.setAuth(true, "");
        CrewStates.update(message);
        Core.setParkingList(parseParkings(message.getAsJsonArray("parkings")));
        // Without an exam in the answer none is pending.
        setPhotoExam(message.has("photoExam") ? message.getAsJsonObject("photoExam") : NO_PHOTO_EXAM);
    }

    private static List<ParkingItem> parseParkings(JsonArray array) {
        List<ParkingItem> list = new ArrayList<>();
        for (JsonElement element : array) {
            JsonObject item = element.getAsJsonObject();
            list.add(new ParkingItem(item.get("id").getAsInt(), item.get("name").getAsString(), item.get("orders").getAsInt()));
        }
        return list;
    }

    private static List<String> parseOrders(JsonArray array) {
        List<String> list = new ArrayList<>();
        for (JsonElement element : array) {
            JsonObject order = element.getAsJsonObject();
            // Joins address and price into one text line: address "Main st 1" with price "300"
            // gives "Main st 1, 300".
            list.add(order.get("address").getAsString() + ", " + order.get("price").getAsString());
        }
        return list;
    }

    private static void setPhotoExam(JsonObject exam) {
        JsonArray array = exam.getAsJsonArray("angles");
        // The list is sized to the number of angles in the message.
        CameraAngleList angles = new CameraAngleList(array.size());
        for (JsonElement element : array) {
            JsonObject angle = element.getAsJsonObject();
            angles.add(new CameraAngle(angle.get("id").getAsInt(), angle.get("name").getAsString()));
        }
        PhotoExams exams = new PhotoExams();
        exams.setNeedPlan(exam.get("needPlan").getAsBoolean());
        exams.setPlanTasks(angles);
        // The exam always replaces the stored one, even one with an empty angle list.
        PhotoStorage.getInstance().setData(exams, false);
    }
}
