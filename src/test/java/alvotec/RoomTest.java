/*
 * Drives the library end to end against SignalingServer. Each test builds Members, each a
 * VCXRtcLib whose observers are proxies over a Recorder, then asserts on callbacks taken from the
 * Recorder's per-name queues. A Member's constructor blocks until onRoomConnected, so tests start
 * from a connected room. Every room so made is disconnected in tearDown before the server stops.
 * setUp clears the static VCXConstant.LogId and VCXLogsUtil.vcxLogsUtil so one test's log id and
 * log util don't carry into the next.
 */
package alvotec;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Looper;
import android.util.Base64;

import io.socket.client.Ack;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

import alvotec.Controller.VCXRoom;
import alvotec.Controller.VCXRoomObserver;
import alvotec.Controller.VCXRtcLib;
import alvotec.Controller.VCXSignaling;
import alvotec.Streams.VCXStream;
import alvotec.Streams.VCXStreamObserver;
import alvotec.Utilities.VCXConstant;
import alvotec.Utilities.VCXLogsUtil;
import alvotec.services.VCXService;

/** Each job as an app does it, against the signaling stand-in, then the rules the jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class RoomTest {
    private static final String LOG_ID = "room-test";
    private SignalingServer server;
    private Activity activity;
    /**
     * Every connected room, for tearDown; a room joined outside Member must be added by hand, as
     * the late join does.
     */
    private final List<VCXRoom> rooms = new ArrayList<>();

    /** Records each callback that reaches it, by name, with its arguments. */
    static class Recorder implements InvocationHandler {
        /**
         * One queue per callback name, made on first use by either side, so a wait may begin
         * before the callback arrives and calls of one name keep their order.
         */
        private final Map<String, BlockingQueue<Object[]>> calls = new ConcurrentHashMap<>();

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) {
            // No arguments are stored as an empty array, and a varargs method such as Ack.call is
            // unwrapped so the payload is at index 0 either way: call(json) arrives as [[json]]
            // and is stored as [json].
            queue(method.getName()).add(args == null ? new Object[0] : method.isVarArgs() ? (Object[]) args[0] : args);
            return null;
        }

        BlockingQueue<Object[]> queue(String name) {
            return calls.computeIfAbsent(name, key -> new LinkedBlockingQueue<>());
        }

        Object[] next(String name) throws InterruptedException {
            // Takes the oldest arguments for that name, waiting up to ten seconds, and fails the
            // test if none came.
            Object[] args = queue(name).poll(10, SECONDS);
            assertNotNull(name + " did not come", args);
            return args;
        }

        JSONObject json(String name) throws InterruptedException {
            // Casts the first argument, so it suits only callbacks whose payload is a JSONObject.
            return (JSONObject) next(name)[0];
        }

        <T> T proxy(Class<T> type) {
            // One Recorder can back several interfaces, so both observers and any Ack write into
            // the same queues.
            return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, this));
        }
    }

    /** An app that has joined the room: the room comes from onRoomConnected. */
    class Member {
        final Recorder recorder = new Recorder();
        /**
         * Field initializers run before the constructor body, so the library exists before
         * joinRoom; they read activity from the test, so Members must be built after setUp.
         */
        final VCXRtcLib vcxRtcLib = new VCXRtcLib(activity, recorder.proxy(VCXRoomObserver.class),
                recorder.proxy(VCXStreamObserver.class));
        final VCXStream localStream;
        final VCXRoom room;

        Member(String name) throws Exception {
            // Each Member gets a fresh token pointing at this test's server.
            localStream = vcxRtcLib.joinRoom(token(tokenJson()), new JSONObject().put("name", name));
            room = (VCXRoom) recorder.next("onRoomConnected")[0];
            rooms.add(room);
        }

        VCXSignaling signaling() {
            return room.getVcxSignaling();
        }
    }

    @Before
    public void setUp() throws Exception {
        VCXConstant.LogId = null;
        VCXLogsUtil.vcxLogsUtil = null;
        server = new SignalingServer();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        rooms.forEach(room -> room.getVcxSignaling().disconnect());
        server.stop();
    }

    private JSONObject tokenJson() throws Exception {
        // Lecture mode is what the first test expects getMode to return.
        String settings = new JSONObject().put("mode", VCXConstant.lectureMode).toString();
        return new JSONObject().put("logId", LOG_ID).put("host", server.address()).put("secure", false)
                .put("roomMeta", new JSONObject().put("settings", settings).toString());
    }

    private static String token(JSONObject json) {
        return Base64.encodeToString(json.toString().getBytes(), Base64.NO_WRAP);
    }

    /** Waits, for ten seconds at most, on what no callback tells. */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        // Checks the condition before each 20 ms sleep, so one that already holds returns at once,
        // and one still false after ten seconds fails the assertion.
        for (long end = System.currentTimeMillis() + 10000; !condition.call(); Thread.sleep(20)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
        }
    }

    @Test
    public void joinRoomConnectsWithTheTokensModeAndLogId() throws Exception {
        Member a = new Member("a");
        assertEquals("a", a.localStream.getAttributes().getString("name"));
        assertTrue(a.room.isConnected());
        assertEquals(VCXConstant.lectureMode, a.room.getMode());
        // LogId was cleared in setUp, so this shows that joining set it from the token.
        assertEquals(LOG_ID, VCXConstant.LogId);
    }

    @Test
    public void publishGivesTheLocalStreamItsIdAndTheOthersTheStream() throws Exception {
        Recorder late = new Recorder();
        VCXRtcLib lateLib = new VCXRtcLib(activity, late.proxy(VCXRoomObserver.class), late.proxy(VCXStreamObserver.class));
        Member a = new Member("a"), b = new Member("b");
        // Runs main-looper work posted up to four seconds ahead; only after this does the test
        // expect b to hear of a's stream.
        shadowOf(Looper.getMainLooper()).idleFor(4, SECONDS);
        VCXStream added = (VCXStream) b.recorder.next("onStreamAdded")[0];
        assertEquals("a", added.getAttributes().getString("name"));
        // a's id comes from its publish answer and b's copy from onAddStream, so they are polled
        // until equal rather than compared once.
        waitFor(() -> added.getId().equals(a.localStream.getId()));
        // lateLib was built before the Members but joins only now, and b must still hear of its
        // stream.
        lateLib.joinRoom(token(tokenJson()), new JSONObject().put("name", "late"));
        rooms.add((VCXRoom) late.next("onRoomConnected")[0]);
        shadowOf(Looper.getMainLooper()).idleFor(4, SECONDS);
        assertEquals("late", ((VCXStream) b.recorder.next("onStreamAdded")[0]).getAttributes().getString("name"));
    }

    @Test
    public void unpublishSendsOnlyANumericIdAndTellsTheOthers() throws Exception {
        Member a = new Member("a"), b = new Member("b");
        // "first" is not a number and is expected to bring no acknowledgement, while "7" reaches
        // the server as the number 7; the last poll shows only one ack came.
        a.signaling().unpublishStream("unpublish", "first", a.recorder.proxy(Ack.class));
        a.signaling().unpublishStream("unpublish", "7", a.recorder.proxy(Ack.class));
        assertEquals(7, a.recorder.json("call").getInt("id"));
        // b gets the removal as text that parses back to {"id": 7}.
        assertEquals(7, new JSONObject((String) b.recorder.next("onRemoveSubscribedStream")[0]).getInt("id"));
        assertNull(a.recorder.queue("call").poll());
    }

    @Test
    public void membersJoiningAndLeavingAreReported() throws Exception {
        Member a = new Member("a"), b = new Member("b");
        // a joined first, so it learns b's clientId from b's join.
        String bId = a.recorder.json("onUserConnected").getString("clientId");
        b.signaling().disconnect();
        assertEquals(bId, a.recorder.json("onUserDisConnected").getString("clientId"));
    }

    @Test
    public void floorIsRequestedGrantedDeniedAndReleased() throws Exception {
        Member a = new Member("a"), b = new Member("b");
        String bId = a.recorder.json("onUserConnected").getString("clientId");
        a.signaling().requestFloor();
        // a's own acknowledgement names its clientId, and b must receive the same id in the
        // request.
        String aId = a.recorder.json("onFloorRequested").getString("clientId");
        assertEquals(aId, b.recorder.json("onFloorRequestRecieved").getString("clientId"));
        String[][] codes = {{"grantFloor", "onGrantedFloorRequest"}, {"denyFloor", "onDeniedFloorRequest"},
                {"releaseFloor", "onReleasedFloorRequest"}};
        for (String[] code : codes) {
            // The server's answer to a echoes the code with result 0, and then b hears the event
            // that matches the code.
            a.signaling().processFloorRequest(code[0], bId);
            JSONObject processed = a.recorder.json("onProcessFloorRequested");
            assertEquals(0, processed.getInt("result"));
            assertEquals(code[0], processed.getString("code"));
            assertEquals(bId, b.recorder.json(code[1]).getString("clientId"));
        }
    }

    @Test
    public void floorCodesMatchIgnoringCaseOthersGoEmptyAndPreviousSendsTheCodeAsGiven() throws Exception {
        Member a = new Member("a"), b = new Member("b");
        String bId = a.recorder.json("onUserConnected").getString("clientId");
        // A mixed-case code is expected to be sent in its exact spelling, since the server knows
        // only exact names; an unknown code goes as an empty string and gets result 1.
        a.signaling().processFloorRequest("GRANTfloor", bId);
        assertEquals("grantFloor", a.recorder.json("onProcessFloorRequested").getString("code"));
        assertEquals(bId, b.recorder.json("onGrantedFloorRequest").getString("clientId"));
        a.signaling().processFloorRequest("kick", bId);
        JSONObject refused = a.recorder.json("onProcessFloorRequested");
        assertEquals(1, refused.getInt("result"));
        assertEquals("", refused.getString("code"));
        // The code goes as given, so "DENYFLOOR" matches nothing and b hears nothing; the deny was
        // sent before the release, so once the release has come an empty deny queue proves no deny
        // event was sent.
        a.signaling().previousProcessFloorRequest("DENYFLOOR", bId);
        a.signaling().previousProcessFloorRequest("releaseFloor", bId);
        b.recorder.next("onReleasedFloorRequest");
        assertNull(b.recorder.queue("onDeniedFloorRequest").poll());
    }

    @Test
    public void mutingReachesTheRoomAndTheMember() throws Exception {
        Member a = new Member("a"), b = new Member("b");
        String bId = a.recorder.json("onUserConnected").getString("clientId");
        // Room-wide muting reaches the others as onHardMutedRoom with status true, then false;
        // single-user muting reaches only the named member as onHardMutedUser.
        a.signaling().muteAll();
        assertEquals(0, a.recorder.json("onMutedAllUser").getInt("result"));
        assertTrue(b.recorder.json("onHardMutedRoom").getBoolean("status"));
        a.signaling().unMuteAll();
        assertEquals(0, a.recorder.json("onUnMutedAllUsers").getInt("result"));
        assertFalse(b.recorder.json("onHardMutedRoom").getBoolean("status"));
        a.signaling().muteUser(bId);
        assertEquals(bId, a.recorder.json("onMutedSingleUser").getString("clientId"));
        assertTrue(b.recorder.json("onHardMutedUser").getBoolean("status"));
        a.signaling().unMuteUser(bId);
        assertEquals(bId, a.recorder.json("onUnMutedSingleUser").getString("clientId"));
        assertFalse(b.recorder.json("onHardMutedUser").getBoolean("status"));
    }

    @Test
    public void recordingStartsAndStops() throws Exception {
        Member a = new Member("a");
        a.signaling().startRecording();
        assertEquals(0, a.recorder.json("onStartRecordingEvent").getInt("result"));
        // Recording on and off arrive as text, so they are parsed; they name the member who
        // started recording.
        String aId = new JSONObject((String) a.recorder.next("onRecordingOn")[0]).getString("clientId");
        a.signaling().stopRecording();
        assertEquals(0, a.recorder.json("onStopRecordingEvent").getInt("result"));
        assertEquals(aId, new JSONObject((String) a.recorder.next("onRecordingOff")[0]).getString("clientId"));
    }

    @Test
    public void clientLogsAreKeptReadAndUploaded() throws Exception {
        // Enabled before joining so the join's own log lines are kept.
        VCXLogsUtil.getInstance(activity).enableLogs(true);
        Member a = new Member("a");
        ServiceController<VCXService> service = Robolectric.buildService(VCXService.class).create();
        // Lines read back carry an "A : " prefix, which the expected text includes; the test polls
        // because the copy into the file happens on its own schedule.
        waitFor(() -> VCXLogsUtil.getInstance(activity).readLogsFromFile()
                .contains("A : D/" + LOG_ID + ": token decoded\n"));
        a.signaling().postClientLogs();
        // The server's answer counts newlines, and [1-9][0-9]* demands a positive count.
        assertTrue(((String) a.recorder.next("onLogUploaded")[0]).matches("logs of " + LOG_ID + ": [1-9][0-9]* lines"));
        a.signaling().disconnect();
        // Tasks on AsyncTask's default executor run inline for this call, so anything
        // postClientLogs starts after disconnect finishes inside it; finally restores the serial
        // executor for later tests.
        AsyncTask.setDefaultExecutor(Runnable::run);
        try {
            a.signaling().postClientLogs();
        } finally {
            AsyncTask.setDefaultExecutor(AsyncTask.SERIAL_EXECUTOR);
        }
        service.destroy();
        assertEquals("Service Stopped", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void streamEventsReachTheStreamObserver() throws Exception {
        Member a = new Member("a");
        // send goes to every member, here only a.
        server.send("onDataStream", Map.of("message", "hello"));
        assertEquals("hello", a.recorder.json("onReceivedData").getString("message"));
        server.send("onBandwidthAlert", Map.of("bandwidth", 150));
        Object[] alert = a.recorder.next("onBandWidthAlert");
        // The alert names the very stream object joinRoom returned.
        assertSame(a.localStream, alert[0]);
        assertEquals(150, ((JSONObject) alert[1]).getInt("bandwidth"));
    }

    @Test
    public void aDroppedSocketGivesOnReconnect() throws Exception {
        Member a = new Member("a");
        // Stopping the server drops the socket, which the library is expected to report as
        // onReconnect.
        server.stop();
        a.recorder.next("onReconnect");
    }

    @Test
    public void aBadTokenConnectsNowhereAndATokenWithoutHostIsARoomError() throws Exception {
        Member a = new Member("a");
        JSONObject attributes = new JSONObject().put("name", "again");
        // A token that doesn't decode still yields a stream with the given attributes, and no room
        // error comes within a second.
        assertSame(attributes, a.vcxRtcLib.joinRoom("not a token", attributes).getAttributes());
        assertNull(a.recorder.queue("onRoomDisConnected").poll(1, SECONDS));
        JSONObject withoutHost = tokenJson();
        withoutHost.remove("host");
        a.vcxRtcLib.joinRoom(token(withoutHost), attributes);
        assertTrue(((String) a.recorder.next("onRoomDisConnected")[0]).contains("host"));
        // Only a room error clears connected, so the failed join reported to the same room object
        // as the first join.
        assertFalse(a.room.isConnected());
    }
}
