/*
 * Callbacks a room client gets for connection and reconnection, users joining and leaving,
 * streams, floor requests, recording and muting. VCXRtcLib passes the same implementation both to
 * the VCXRoom constructor and to VCXRoom.addObserver.
 */
package alvotec.Controller;

import org.json.JSONObject;

import alvotec.Streams.VCXStream;

public interface VCXRoomObserver {

    void onReconnect();

    void onUserConnected(JSONObject jsonObject);

    void onUserDisConnected(JSONObject jsonObject);

    void onStreamAdded(VCXStream vcxStream);

    void onFloorRequestRecieved(JSONObject jsonObject);

    void onFloorRequested(JSONObject jsonObject);

    void onProcessFloorRequested(JSONObject jsonObject);

    void onGrantedFloorRequest(JSONObject jsonObject);

    void onDeniedFloorRequest(JSONObject jsonObject);

    void onReleasedFloorRequest(JSONObject jsonObject);

    /**
     * Takes a String rather than a JSONObject, as do onRecordingOn, onRecordingOff,
     * onRemoveSubscribedStream and onRoomDisConnected.
     */
    void onLogUploaded(String jsonObject);

    void onStartRecordingEvent(JSONObject jsonObject);

    void onStopRecordingEvent(JSONObject jsonObject);

    void onRecordingOn(String jsonObject);

    void onRecordingOff(String jsonObject);

    void onHardMutedUser(JSONObject jsonObject);

    void onHardMutedRoom(JSONObject jsonObject);

    void onMutedAllUser(JSONObject jsonObject);

    void onUnMutedAllUsers(JSONObject jsonObject);

    void onMutedSingleUser(JSONObject jsonObject);

    void onUnMutedSingleUser(JSONObject jsonObject);

    void onChairControlStates(JSONObject jsonObject);

    void onRemoveSubscribedStream(String jsonObject);

    void onSubscribedStream(VCXStream vcxStream);

    /**
     * Only this callback hands back the VCXRoom object itself.
     */
    void onRoomConnected(VCXRoom vcxRoom);

    void onRoomDisConnected(String jsonObject);
}
