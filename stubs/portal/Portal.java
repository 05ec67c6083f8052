/*
 * Stand-in for the heating portal, which can't be had here. It serves the requests that the app's
 * ApiClient makes, on this machine, for the accounts and houses in stubs/accounts.json.
 */
package portal;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import fi.iki.elonen.NanoHTTPD;

public class Portal extends NanoHTTPD {

    public static final String AUTHENTICATION_FAILED = "org.apache.cxf.interceptor.Fault: Authentication Failed";

    private static final String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSSZ";

    private final File accountsFile;
    private final Map<String, JsonObject> sessions = new HashMap<>();
    /** Every request received, as "path body", oldest first. */
    public final List<String> received = new CopyOnWriteArrayList<>();
    private JsonArray accounts;

    public Portal(int port, File accountsFile) throws IOException {
        super("localhost", port);
        this.accountsFile = accountsFile;
        reset();
    }

    /** Reads the accounts again and forgets every session, as a restarted portal would. */
    public synchronized void reset() throws IOException {
        String json = new String(Files.readAllBytes(accountsFile.toPath()), StandardCharsets.UTF_8);
        accounts = new Gson().fromJson(json, JsonObject.class).getAsJsonArray("accounts");
        sessions.clear();
        received.clear();
    }

    @Override
    public synchronized Response serve(IHTTPSession session) {
        String path = session.getUri().substring(1);
        Map<String, String> body = new HashMap<>();
        try {
            session.parseBody(body);
        } catch (IOException | ResponseException e) {
            return text(Response.Status.BAD_REQUEST, e.getMessage());
        }
        JsonObject request = body.containsKey("postData")
                ? new Gson().fromJson(body.get("postData"), JsonObject.class) : new JsonObject();
        received.add(path + " " + request);

        if (path.equals("login")) {
            for (JsonElement account : accounts) {
                JsonObject known = account.getAsJsonObject();
                if (known.get("username").equals(request.get("username"))
                        && known.get("password").equals(request.get("password"))) {
                    String token = UUID.randomUUID().toString();
                    sessions.put(token, known.getAsJsonObject("house"));
                    return text(Response.Status.OK, token);
                }
            }
            return text(new Status(500, AUTHENTICATION_FAILED), "");
        }
        JsonObject house = sessions.get(session.getHeaders().get("sessiontoken"));
        if (house == null) {
            return text(Response.Status.UNAUTHORIZED, "no session");
        }
        switch (path) {
            case "maxCubeState":
                return json(state(house));
            case "checkProductActivation":
                return json(expired());
            case "setRoomPermanentMode":
            case "setRoomAutoMode":
            case "setRoomAutoModeWithTemperature":
            case "setRoomTemporaryMode":
                JsonObject room = room(house, request.get("roomId").getAsInt());
                if (room == null) {
                    return text(Response.Status.BAD_REQUEST, "unknown room");
                }
                setRoom(room, path, request);
                return json(room);
            default:
                return text(Response.Status.NOT_FOUND, path);
        }
    }

    /** Plain bodies of a fixed length: no gzip, which would send them in chunks. */
    @Override
    protected boolean useGzipWhenAccepted(Response response) {
        return false;
    }

    /** A change made at the portal, as another client would make it. */
    public synchronized void change(String user, int roomId, String mode, float temperature) {
        JsonObject room = room(user, roomId);
        room.addProperty("controlMode", mode);
        room.addProperty("setPointTemperature", temperature);
    }

    private JsonObject room(String user, int roomId) {
        for (JsonElement account : accounts) {
            if (account.getAsJsonObject().get("username").getAsString().equals(user)) {
                return room(account.getAsJsonObject().getAsJsonObject("house"), roomId);
            }
        }
        return null;
    }

    private static void setRoom(JsonObject room, String path, JsonObject request) {
        room.remove("until");
        if (path.equals("setRoomAutoMode")) {
            room.addProperty("controlMode", "Auto");
            room.add("setPointTemperature", room.get("currentAutoTemperature"));
            return;
        }
        room.add("setPointTemperature", request.get("temperature"));
        if (path.equals("setRoomPermanentMode")) {
            room.addProperty("controlMode", "Permanently");
        } else if (path.equals("setRoomAutoModeWithTemperature")) {
            room.addProperty("controlMode", "Auto");
        } else {
            room.addProperty("controlMode", "Temporary");
            room.add("until", request.get("date"));
        }
    }

    private static JsonObject room(JsonObject house, int roomId) {
        for (JsonElement room : house.getAsJsonArray("rooms")) {
            if (room.getAsJsonObject().get("id").getAsInt() == roomId) {
                return room.getAsJsonObject();
            }
        }
        return null;
    }

    /** The house as it is now; a holiday whose end has passed goes back to Auto. */
    private static JsonObject state(JsonObject house) {
        Date now = new Date();
        for (JsonElement element : house.getAsJsonArray("rooms")) {
            JsonObject room = element.getAsJsonObject();
            if (room.has("until") && !parse(room.get("until").getAsString()).after(now)) {
                setRoom(room, "setRoomAutoMode", null);
            }
        }
        JsonObject state = house.deepCopy();
        JsonObject cubeLastPing = new JsonObject();
        cubeLastPing.addProperty("date", new SimpleDateFormat(DATE_FORMAT).format(now));
        cubeLastPing.addProperty("outdated", false);
        state.add("cubeLastPing", cubeLastPing);
        return state;
    }

    private static Date parse(String date) {
        try {
            return new SimpleDateFormat(DATE_FORMAT).parse(date);
        } catch (ParseException e) {
            return new Date(0);
        }
    }

    /** The licence check: this stand-in always answers that the activation has expired. */
    private static JsonObject expired() {
        JsonObject answer = new JsonObject();
        answer.addProperty("activated", false);
        answer.addProperty("daysTillExpiry", 0);
        answer.addProperty("informAboutExpiry", true);
        answer.addProperty("webShopURI", "https://shop.example/heating");
        answer.addProperty("businessName", "Heating Shop");
        return answer;
    }

    private static Response json(JsonObject json) {
        return respond(Response.Status.OK, "application/json", json.toString());
    }

    private static Response text(Response.IStatus status, String text) {
        return respond(status, "text/plain", text);
    }

    /** Each answer closes its connection: the client's pool then never hands out a stale one. */
    private static Response respond(Response.IStatus status, String mimeType, String text) {
        Response response = newFixedLengthResponse(status, mimeType, text);
        response.closeConnection(true);
        return response;
    }

    /** A status with a reason phrase of its own, which NanoHTTPD writes after the code. */
    private static class Status implements Response.IStatus {
        private final int code;
        private final String reason;

        Status(int code, String reason) {
            this.code = code;
            this.reason = reason;
        }

        @Override
        public String getDescription() {
            return code + " " + reason;
        }

        @Override
        public int getRequestStatus() {
            return code;
        }
    }
}
