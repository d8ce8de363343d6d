/*
 * Declares the callbacks an implementer receives for room signaling, stream changes, floor
 * control, recording, muting, user presence and acknowledgements. Nearly every event passes its
 * payload as untyped varargs, so the implementer must cast and check each argument. Errors arrive
 * as an Exception, reconnection carries no payload, and the mode string is kept by the implementer
 * through a setter and getter pair.
 */
package alvotec.Controller;

/**
 * 
 * @Description: Listener for signaling and state calls
 */
public interface VCXSignalingObserver {
	public void onReceiveSignalingMessage(Object... args);
	public void onAddStreamInRoom(Object... args);
	public void onRemoveStreamInRoom(Object... args);
	public void onfloorRequestedProcessedInRoom(Object... args);
	public void onfloorGrantedSuccessInRoom(Object... args);
	public void onfloorDenySuccessInRoom(Object... args);
	public void onfloorReleasedSuccessInRoom(Object... args);
	/**
	 * Unlike the other events, failures come as one Exception rather than varargs.
	 */
	public void onRoomErrorInRoom(Exception e);
	public void onAcknowledgeStartRecording(Object... args);
	public void onAcknowledgeStopRecording(Object... args);
	public void onUserConnectedInRoom(Object... args);
	public void onUserDisConnectedInRoom(Object... args);
	public void onhardMuteSuccessInRoom(Object... args);
	public void onhardMuteRoomSuccessInRoom(Object... args);
	public void roomRecordOnSuccessInRoom(Object... args);
	public void roomRecordOffSuccessInRoom(Object... args);
	public void onAcknowledgeInRoom(Object... args);								
	public void onAcknowledgeLogsInRoom(Object... args);							
	public void onAcknowledgeRequestFloorInRoom(Object... args);					
	public void onAcknowledgeProcessFloorInRoom(Object... args);						
	public void onDataAdded(Object... args);										
	public void onAcknowledgeMuteAllInRoom(Object... args);							
	public void onAcknowledgeUnMuteAllInRoom(Object... args);						
	public void onAcknowledgeMuteUserInRoom(Object... args);						
	public void onAcknowledgeUnMuteUserInRoom(Object... args);
	/**
	 * Takes no arguments, so the implementer gets no reconnect details here.
	 */
	public void onReconnectInRoom();
	/**
	 * The interface sets no allowed values for the mode, so any checks belong to the implementer.
	 */
	public void setMode(String mode);
	public String getMode();
	/**
	 * Room-level counterpart of the stream observer's bandwidth alert, which also names the
	 * affected VCXStream.
	 */
	public void onBandWidthAlertInRoom(Object... args);

}
