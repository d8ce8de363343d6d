/*
 * Sits between the signaling connection and the app. init creates a VCXSignaling that calls back
 * into this room, and each callback takes the first untyped argument, casts it or turns it into
 * text, and passes it to the room observer, or to the stream observer for data and bandwidth
 * events. Calls must go init, then connect with a token, since connect uses the object init made.
 * The room counts as connected from the acknowledge callback until a room error. getLocalStream
 * stores the stream that requestPublish sends and that bandwidth alerts report.
 */
package alvotec.Controller;

import android.app.Activity;

import io.socket.client.Ack;

import org.json.JSONObject;
import org.webrtc.Logging;

import alvotec.Streams.VCXStream;
import alvotec.Streams.VCXStreamObserver;
import alvotec.Utilities.VCXConstant;

/**
 * One room: owns the VCXSignaling connection and the local stream, and hands each signaling event
 * on to the app's VCXRoomObserver and VCXStreamObserver.
 */
public class VCXRoom implements VCXSignalingObserver {
    /**
     * Receives almost every event; addObserver replaces it, so only the latest observer hears
     * later events.
     */
    private VCXRoomObserver mRoomObserver;
    /**
     * Gets only the data and bandwidth events.
     */
    private VCXStreamObserver mStreamObserver;
    private VCXSignaling vcxSignaling;
    /**
     * Set by getLocalStream and replaced on each call; requestPublish and onBandWidthAlertInRoom
     * use whichever stream was made last.
     */
    private VCXStream localStream;
    /**
     * Written from signaling callbacks and read through isConnected, possibly on another thread;
     * volatile makes each write seen at once.
     */
    private volatile boolean connected = false;
    private String mode;

    /**
     * init must still run before connect or getVcxSignaling, which use or return the object init
     * creates.
     */
    public VCXRoom(VCXRoomObserver roomObserver, VCXStreamObserver streamObserver) {
        this.mRoomObserver = roomObserver;
        this.mStreamObserver = streamObserver;
    }

    /**
     * Passes this room as the observer, so every signaling event comes back through the methods
     * below; a second call makes a new signaling object and drops the reference to the old one.
     */
    public void init(Activity activity) {
        vcxSignaling = new VCXSignaling(activity, this);
    }

    public void addObserver(VCXRoomObserver roomObserver) {
        this.mRoomObserver = roomObserver;
    }

    /**
     * The stream holds the given attributes object itself, and each call replaces the one kept
     * here.
     */
    public VCXStream getLocalStream(JSONObject attributes) {
        localStream = new VCXStream(attributes);
        return localStream;
    }

    /**
     * The outcome is not returned: it comes later as onAcknowledgeInRoom or onRoomErrorInRoom.
     */
    public void connect(String token) {
        vcxSignaling.connectSignaling(token);
    }

    /**
     * True from the acknowledge callback until a room error; a reconnect leaves it as it was.
     */
    public boolean isConnected() {
        return connected;
    }

    /**
     * Sends the local stream's attributes; the server answers {"id": N}, the local stream's id.
     */
    public void requestPublish() {
        vcxSignaling.emitEvent("publish", localStream.getAttributes(), new Ack() {
            @Override
            public void call(Object... args) {
                // Runs only when the server answers, so getId reads null until then; an answer of
                // {"id": 3} sets "3", as optString turns the number into text.
                localStream.setId(((JSONObject) first(args)).optString("id"));
            }
        });
    }

    /**
     * The app's way to the room's signaling calls: floor, muting, recording, logs, unpublish and
     * disconnect.
     */
    public VCXSignaling getVcxSignaling() {
        // Null before init.
        return vcxSignaling;
    }

    @Override
    public void setMode(String mode) {
        this.mode = mode;
    }

    @Override
    public String getMode() {
        return mode;
    }

    /**
     * Callbacks pass untyped varargs: the payload is the first argument, or null when none came.
     */
    private static Object first(Object[] args) {
        return args != null && args.length > 0 ? args[0] : null;
    }

    @Override
    public void onReceiveSignalingMessage(Object... args) {
        // Only logs the payload; nothing reaches the observers.
        Logging.d(VCXConstant.LogId, "ReceiveSignalingMessage: " + first(args));
    }

    @Override
    public void onAddStreamInRoom(Object... args) {
        // The payload must be a JSONObject with "attributes" and "id"; a numeric id 5 becomes "5",
        // the same text requestPublish stores on the publisher's side, so both ends hold equal
        // ids.
        JSONObject jsonObject = (JSONObject) first(args);
        VCXStream vcxStream = new VCXStream(jsonObject.optJSONObject("attributes"));
        vcxStream.setId(jsonObject.optString("id"));
        mRoomObserver.onStreamAdded(vcxStream);
    }

    @Override
    public void onRemoveStreamInRoom(Object... args) {
        // String.valueOf keeps the payload in its text form, such as {"id":7}, and gives "null"
        // when no payload came.
        mRoomObserver.onRemoveSubscribedStream(String.valueOf(first(args)));
    }

    @Override
    public void onfloorRequestedProcessedInRoom(Object... args) {
        // This and the other floor callbacks pass the payload on unchanged; the cast expects a
        // JSONObject, and a missing payload reaches the observer as null.
        mRoomObserver.onFloorRequestRecieved((JSONObject) first(args));
    }

    @Override
    public void onfloorGrantedSuccessInRoom(Object... args) {
        mRoomObserver.onGrantedFloorRequest((JSONObject) first(args));
    }

    @Override
    public void onfloorDenySuccessInRoom(Object... args) {
        mRoomObserver.onDeniedFloorRequest((JSONObject) first(args));
    }

    @Override
    public void onfloorReleasedSuccessInRoom(Object... args) {
        mRoomObserver.onReleasedFloorRequest((JSONObject) first(args));
    }

    @Override
    public void onRoomErrorInRoom(Exception e) {
        // connected is cleared before the observer runs, so isConnected already reads false inside
        // onRoomDisConnected; only the exception's message is passed on.
        connected = false;
        mRoomObserver.onRoomDisConnected(e.getMessage());
    }

    @Override
    public void onAcknowledgeStartRecording(Object... args) {
        mRoomObserver.onStartRecordingEvent((JSONObject) first(args));
    }

    @Override
    public void onAcknowledgeStopRecording(Object... args) {
        mRoomObserver.onStopRecordingEvent((JSONObject) first(args));
    }

    @Override
    public void onUserConnectedInRoom(Object... args) {
        mRoomObserver.onUserConnected((JSONObject) first(args));
    }

    @Override
    public void onUserDisConnectedInRoom(Object... args) {
        mRoomObserver.onUserDisConnected((JSONObject) first(args));
    }

    @Override
    public void onhardMuteSuccessInRoom(Object... args) {
        mRoomObserver.onHardMutedUser((JSONObject) first(args));
    }

    @Override
    public void onhardMuteRoomSuccessInRoom(Object... args) {
        mRoomObserver.onHardMutedRoom((JSONObject) first(args));
    }

    @Override
    public void roomRecordOnSuccessInRoom(Object... args) {
        // Passed on as text, like the removal event.
        mRoomObserver.onRecordingOn(String.valueOf(first(args)));
    }

    @Override
    public void roomRecordOffSuccessInRoom(Object... args) {
        mRoomObserver.onRecordingOff(String.valueOf(first(args)));
    }

    @Override
    public void onAcknowledgeInRoom(Object... args) {
        // Set before onRoomConnected so an observer that checks isConnected there sees true; the
        // room itself is handed on, which is how the app gets hold of it.
        connected = true;
        mRoomObserver.onRoomConnected(this);
    }

    @Override
    public void onAcknowledgeLogsInRoom(Object... args) {
        mRoomObserver.onLogUploaded(String.valueOf(first(args)));
    }

    @Override
    public void onAcknowledgeRequestFloorInRoom(Object... args) {
        mRoomObserver.onFloorRequested((JSONObject) first(args));
    }

    @Override
    public void onAcknowledgeProcessFloorInRoom(Object... args) {
        mRoomObserver.onProcessFloorRequested((JSONObject) first(args));
    }

    @Override
    public void onDataAdded(Object... args) {
        // Data goes to the stream observer, not the room observer.
        mStreamObserver.onReceivedData((JSONObject) first(args));
    }

    @Override
    public void onAcknowledgeMuteAllInRoom(Object... args) {
        mRoomObserver.onMutedAllUser((JSONObject) first(args));
    }

    @Override
    public void onAcknowledgeUnMuteAllInRoom(Object... args) {
        mRoomObserver.onUnMutedAllUsers((JSONObject) first(args));
    }

    @Override
    public void onAcknowledgeMuteUserInRoom(Object... args) {
        mRoomObserver.onMutedSingleUser((JSONObject) first(args));
    }

    @Override
    public void onAcknowledgeUnMuteUserInRoom(Object... args) {
        mRoomObserver.onUnMutedSingleUser((JSONObject) first(args));
    }

    @Override
    public void onReconnectInRoom() {
        // connected is not changed here.
        mRoomObserver.onReconnect();
    }

    @Override
    public void onBandWidthAlertInRoom(Object... args) {
        // Reports against the last stream getLocalStream made, or null if it was never called.
        mStreamObserver.onBandWidthAlert(localStream, (JSONObject) first(args));
    }
}
