package alvotec.Streams;

import org.json.JSONObject;

/**
 * 
 * @Description: Listens for audio/video/data events from VCX stream
 */
public interface VCXStreamObserver {
	public void onAudioEvent(JSONObject audioLevel);
	public void onVideoEvent(JSONObject videoInfo);
	public void onReceivedData(JSONObject dataInfo);
	/**
	 * Only this callback names the source stream alongside its JSON payload.
	 */
	public void onBandWidthAlert(VCXStream vcxStream,JSONObject bandWidthInfo);
}
