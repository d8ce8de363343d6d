/*
 * Joins a room as an app would. It builds a Base64 token holding the server address, a log id and
 * group-mode room settings, joins with a local stream, and waits for onRoomConnected to learn the
 * room. Then it requests the floor and waits for the acknowledgement. Both observers are one
 * dynamic proxy that prints every callback and completes the future or latch the example waits on.
 */
package alvotec;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.util.Base64;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import alvotec.Controller.VCXRoom;
import alvotec.Controller.VCXRoomObserver;
import alvotec.Controller.VCXRtcLib;
import alvotec.Streams.VCXStream;
import alvotec.Streams.VCXStreamObserver;
import alvotec.Utilities.VCXConstant;

/**
 * An app's part, with Robolectric as the Android host and the signaling stand-in as the room's
 * server: join, publish, request the floor. Run it with mvn test -Dtest=RoomExample.
 */
@RunWith(RobolectricTestRunner.class)
public class RoomExample {
    @Test
    public void joinPublishAndRequestTheFloor() throws Exception {
        SignalingServer server = new SignalingServer();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The settings object is stored as text inside roomMeta, and roomMeta as text inside the
        // token JSON, so the nesting is twice as strings.
        String roomMeta = new JSONObject().put("settings", new JSONObject().put("mode", VCXConstant.groupMode).toString()).toString();
        String json = new JSONObject().put("logId", "example").put("host", server.address())
                .put("secure", false).put("roomMeta", roomMeta).toString();
        // NO_WRAP keeps the encoded token on one line.
        String token = Base64.encodeToString(json.getBytes("UTF-8"), Base64.NO_WRAP);

        CompletableFuture<VCXRoom> connected = new CompletableFuture<>();
        CountDownLatch floorRequested = new CountDownLatch(1);
        InvocationHandler print = (proxy, method, args) -> {
            System.out.println(method.getName() + " " + Arrays.toString(args));
            if (method.getName().equals("onRoomConnected")) {
                connected.complete((VCXRoom) args[0]);
            } else if (method.getName().equals("onFloorRequested")) {
                floorRequested.countDown();
            }
            return null;
        };
        VCXRtcLib vcxRtcLib = new VCXRtcLib(activity,
                (VCXRoomObserver) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {VCXRoomObserver.class}, print),
                (VCXStreamObserver) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {VCXStreamObserver.class}, print));
        VCXStream localStream = vcxRtcLib.joinRoom(token, new JSONObject().put("name", "example"));

        // Throws a TimeoutException if the room has not connected within ten seconds.
        VCXRoom room = connected.get(10, SECONDS);
        // Runs work posted on the main looper, including posts delayed up to four seconds, before
        // the floor request goes out.
        shadowOf(Looper.getMainLooper()).idleFor(4, SECONDS);
        room.getVcxSignaling().requestFloor();
        // The boolean from await is ignored, so the example goes on after ten seconds whether or
        // not onFloorRequested came.
        floorRequested.await(10, SECONDS);
        // Prints null if no publish answer has set the id yet.
        System.out.println("local stream id: " + localStream.getId());
        room.getVcxSignaling().disconnect();
        server.stop();
    }
}
