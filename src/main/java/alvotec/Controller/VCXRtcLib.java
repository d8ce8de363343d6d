/*
 * Creates a VCXRoom tied to the caller's observers and publishes automatically once that room is
 * connected. The constructor runs configureRoom and starts a polling publish check. joinRoom
 * relies on the room made there: it creates the local stream and connects with the token on a new
 * thread, after which the check calls requestPublish.
 */
package alvotec.Controller;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

import alvotec.Streams.VCXStream;
import alvotec.Streams.VCXStreamObserver;
import alvotec.Utilities.VCXConstant;

public class VCXRtcLib {
    /**
     * Built with the constructing thread's looper, so this object must be created on a thread that
     * has one. The publish check then runs on that thread, not on the thread started below.
     */
    Handler handler = new Handler();
    String TAG = VCXConstant.LogId;
    Activity activity;
    VCXStreamObserver mVcxStreamObserver;
    VCXRoomObserver mRoomObserver;
    VCXRoom vcxRoom;
    VCXStream localStream;
    public VCXRtcLib(Activity activity, VCXRoomObserver roomObserver, VCXStreamObserver vcxStreamObserver) {
        this.activity = activity;
        this.mVcxStreamObserver = vcxStreamObserver;
        this.mRoomObserver = roomObserver;
        configureRoom();
        new Thread(new Runnable() {
            public void run() {
                Looper.prepare();
                // Runs 4000 ms after construction, then every 1000 ms until the room is connected,
                // and publishes once it is.
                handler.postDelayed(new Runnable() {
                    public void run() {
                        if (vcxRoom != null) {
                            if (vcxRoom.isConnected()) {
                                vcxRoom.requestPublish();
                            } else {
                                handler.postDelayed(this, 1000);
                            }
                        }
                    }
                }, 4000);
            }
        }).start();
    }

    public VCXStream joinRoom(final String token, JSONObject streamAttributes) {
        try {
            // The local stream is made even when token is null; no connection starts then, and the
            // check keeps polling. If getLocalStream throws, the previous localStream is returned,
            // which is null on the first call.
            localStream = vcxRoom.getLocalStream(streamAttributes);
            if (token != null) {
                new Thread(new Runnable() {
                    public void run() {
                        Looper.prepare();
                        vcxRoom.connect(token);
                    }
                }).start();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return localStream;
    }

    private void configureRoom() {
        vcxRoom = new VCXRoom(mRoomObserver, mVcxStreamObserver);
        vcxRoom.init(activity);
        new Thread(new Runnable() {
            public void run() {
                // Registration runs on its own thread, so it can finish after the constructor
                // returns.
                vcxRoom.addObserver(mRoomObserver);
            }
        }).start();

    }
}
