package alvotec;

import com.corundumstudio.socketio.Configuration;
import com.corundumstudio.socketio.SocketIOClient;
import com.corundumstudio.socketio.SocketIOServer;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A plain stand-in for the room's signaling server, which is not to be had here: one room served
 * by netty-socketio on 127.0.0.1 at a free port. Each socket that has sent its token is a member,
 * known by the clientId that the token's answer gave it. Answers are computed from what arrived.
 */
public class SignalingServer {
    private static final Map<String, String> FLOOR_EVENTS = Map.of(
            "grantFloor", "floorGranted", "denyFloor", "floorDenied", "releaseFloor", "floorReleased");
    private final Map<String, SocketIOClient> members = new ConcurrentHashMap<>();
    private final AtomicInteger streamIds = new AtomicInteger();
    private final SocketIOServer server;
    private final int port;

    public SignalingServer() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        Configuration config = new Configuration();
        config.setHostname("127.0.0.1");
        config.setPort(port);
        server = new SocketIOServer(config);
        server.addEventListener("token", Object.class, (client, token, ack) -> {
            members.put(id(client), client);
            ack.sendAckData(json("result", 0, "clientId", id(client)));
            toOthers(client, "user-connected", json("clientId", id(client)));
        });
        server.addDisconnectListener(client -> {
            if (members.remove(id(client)) != null) {
                toOthers(client, "user-disconnected", json("clientId", id(client)));
            }
        });
        server.addEventListener("publish", Map.class, (client, attributes, ack) -> {
            int id = streamIds.incrementAndGet();
            ack.sendAckData(json("id", id));
            toOthers(client, "onAddStream", json("id", id, "clientId", id(client), "attributes", attributes));
        });
        server.addEventListener("unpublish", Long.class, (client, id, ack) -> {
            ack.sendAckData(json("result", 0, "id", id));
            toOthers(client, "onRemoveStream", json("id", id));
        });
        server.addEventListener("requestFloor", Object.class, (client, data, ack) -> {
            ack.sendAckData(json("result", 0, "clientId", id(client)));
            toOthers(client, "floorRequested", json("clientId", id(client)));
        });
        server.addMultiTypeEventListener("processFloorRequest", (client, args, ack) -> {
            String clientId = args.get(0), code = args.get(1);
            String event = FLOOR_EVENTS.get(code);
            SocketIOClient member = members.get(clientId);
            boolean done = event != null && member != null;
            ack.sendAckData(json("result", done ? 0 : 1, "clientId", clientId, "code", code));
            if (done) {
                member.sendEvent(event, json("clientId", clientId));
            }
        }, String.class, String.class);
        for (String type : new String[] {"muteAll", "unMuteAll"}) {
            server.addEventListener(type, Object.class, (client, data, ack) -> {
                ack.sendAckData(json("result", 0));
                toOthers(client, "hardMuteRoom", json("status", type.equals("muteAll")));
            });
        }
        for (String type : new String[] {"muteUser", "unMuteUser"}) {
            server.addEventListener(type, String.class, (client, clientId, ack) -> {
                ack.sendAckData(json("result", 0, "clientId", clientId));
                SocketIOClient member = members.get(clientId);
                if (member != null) {
                    member.sendEvent("hardMute", json("status", type.equals("muteUser")));
                }
            });
        }
        for (String type : new String[] {"startRecord", "stopRecord"}) {
            server.addEventListener(type, Object.class, (client, data, ack) -> {
                ack.sendAckData(json("result", 0));
                send(type.equals("startRecord") ? "room-record-on" : "room-record-off", json("clientId", id(client)));
            });
        }
        server.addMultiTypeEventListener("clientLogPosted", (client, args, ack) -> {
            String logs = args.get(1);
            ack.sendAckData("logs of " + args.get(0) + ": " + logs.chars().filter(c -> c == '\n').count() + " lines");
        }, String.class, String.class);
        server.start();
    }

    /** The address for a token's host. */
    public String address() {
        return "http://127.0.0.1:" + port;
    }

    /** Sends an event of the server's own accord to every member. */
    public void send(String event, Map<String, Object> payload) {
        members.values().forEach(member -> member.sendEvent(event, payload));
    }

    public void stop() {
        server.stop();
    }

    private static String id(SocketIOClient client) {
        return client.getSessionId().toString();
    }

    private void toOthers(SocketIOClient client, String event, Map<String, Object> payload) {
        members.forEach((clientId, member) -> {
            if (!clientId.equals(id(client))) {
                member.sendEvent(event, payload);
            }
        });
    }

    private static Map<String, Object> json(Object... keysAndValues) {
        Map<String, Object> json = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            json.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return json;
    }
}
