/*
 * Runs the Socket.IO signalling connection for a room and relays its traffic to a
 * VCXSignalingObserver. connectSignaling decodes a Base64 JSON token, takes the host, secure flag
 * and room mode from it, opens a websocket-only socket and binds server events to listeners; most
 * listeners either only log or pass their raw args to the observer. Each outgoing request pairs an
 * emit with an Ack that hands the server's reply to the same observer. On connect the token itself
 * is sent on the "token" channel, except once a reconnect has been seen. Methods that don't take
 * mSocketLock expect connectSignaling to have succeeded and disconnect not to have run.
 */
package alvotec.Controller;

import android.app.Activity;
import android.os.AsyncTask;
import android.util.Base64;

import io.socket.client.Ack;
import io.socket.client.IO;
import io.socket.client.Socket;
import io.socket.emitter.Emitter;

import javax.net.ssl.SSLContext;

import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.Logging;

import alvotec.Utilities.VCXConstant;
import alvotec.Utilities.VCXLogsUtil;

public class VCXSignaling {
    /**
     * Set only by connectSignaling and cleared only by disconnect. Most emit methods that don't
     * check it throw NullPointerException while it is null, so call them only while connected.
     */
    private Socket mSocket;
    private Object mSocketLock = new Object();
    private String token;
    private VCXSignalingObserver mVCXSignalingObserver;
    private Activity mActivity;
    /**
     * Cleared by each connectSignaling call and set by the first reconnect event. While it is
     * true, onConnect skips the token handshake and onReconnect stops notifying the observer.
     */
    private boolean isReconnected = false;

    /**
     * Room mode read from roomMeta, then settings, inside the token; it is also passed to the
     * observer through setMode.
     */
    String mode;
    String clientId;
    /**
     * Only stores the activity and the observer; no socket exists until connectSignaling runs.
     */
    VCXSignaling(Activity activity,VCXSignalingObserver signalingObserver)
    {
        mActivity =activity;
        mVCXSignalingObserver =signalingObserver;
    }
    /**
     * Returns silently when the token can't be decoded: no socket is created and the observer
     * hears nothing. A missing or bad field after decoding (host, roomMeta, settings, mode or
     * secure) goes to onRoomErrorInRoom instead.
     */
    public void connectSignaling(final String encodedToken) {
        isReconnected = false;
        // decodeToken also overwrites the shared VCXConstant.LogId with the token's logId, so
        // later log lines here carry that tag.
        token = decodeToken(encodedToken);
        if (token == null) {
            return;
        }
        try {
            JSONObject jsonToken = new JSONObject(token);
            String host = jsonToken.getString("host");
            if(!host.startsWith("http://") && !host.startsWith("https://"))
            {
                host = "https://"+host;
            }
            // roomMeta and settings are each read as strings and reparsed as JSON, so mode sits
            // two levels below the token.
            String roomMeta = jsonToken.getString("roomMeta");
            JSONObject roomMetaJsonObject = new JSONObject(roomMeta);
            String settings = roomMetaJsonObject.getString("settings");

            JSONObject settingsJsonObject = new JSONObject(settings);
            mode = settingsJsonObject.getString("mode");
            mVCXSignalingObserver.setMode(mode);


            IO.Options options = new IO.Options();
            // getBoolean throws when "secure" is missing or not boolean-like. By then setMode has
            // already run, and no socket is made.
            options.secure = jsonToken.getBoolean("secure");
            options.reconnection = true;
            // forceNew makes each connectSignaling call open its own connection instead of reusing
            // a cached manager for the same host. With websocket as the only transport there is no
            // polling fallback, and a connect attempt times out after 10000 ms.
            options.forceNew = true;
            options.sslContext = createSslContext();
            options.timeout = 10000;
            options.transports = new String[] { "websocket" };
            mSocket = IO.socket(host, options);
            // Every listener is bound before connect() below, so no event arriving right after the
            // handshake is missed.
            mSocket.on("connect", onConnect);
            mSocket.on("disconnect", onDisconnect);
            mSocket.on("connect_error", onConnectError);
            mSocket.on("connect_timeout", onTimeOutError);
            mSocket.on("media_engine_connecting", onSignalingMediaConnecting);
            mSocket.on("signaling_message_peer", onSignalingMessagePeer);
            mSocket.on("publish_me", onPublishMe);
            mSocket.on("onUpdateAttributeStream", onSignalingMessage);
            mSocket.on("onAddStream", onAddStreamListener);
            mSocket.on("onSubscribeP2P", onSubscribeP2PListener);
            mSocket.on("onPublishP2P", onPublishP2PListener);
            mSocket.on("onDataStream", onDataStreamListener);
            mSocket.on("onRemoveStream", onRemoveStreamListener);
            // The short "subscribe" and "publish" events share the P2P listeners with
            // onSubscribeP2P and onPublishP2P; both listeners only log.
            mSocket.on("subscribe", onSubscribeP2PListener);
            mSocket.on("publish", onPublishP2PListener);
            mSocket.on("onRemoveTrack", onRemoveTrack);
            mSocket.on("unpublish_me", onUnpublish_me);
            mSocket.on("onBandwidthAlert", onBandwidthAlert);
            mSocket.on("connection_failed", onConnection_failed);
            mSocket.on("error", onError);
            mSocket.on("reconnecting", onReconnecting);
            mSocket.on("reconnect", onReconnect);
            mSocket.on("reconnected", onReconnected);
            mSocket.on("reconnect_attempt", onReconnect_attempt);
            mSocket.on("reconnect_error", onReconnect_error);
            mSocket.on("reconnect_failed", onReConnectFailed);

            mSocket.on("user-connected", onUserConnected);
            mSocket.on("user-disconnected", onUserDisconnected);
            mSocket.on("user-subscribed", onUserSubscribed);
            mSocket.on("user-unsubscribed", onUserUnsubscribed);

            mSocket.on("floorRequested", onfloorRequestedProcessed);
            mSocket.on("floorGranted", onfloorGrantedSuccess);
            mSocket.on("floorDenied", onfloorDenySuccess);
            mSocket.on("floorReleased", onfloorReleasedSuccess);

            mSocket.on("hardMute", onhardMute);
            mSocket.on("hardMuteRoom", onhardMuteRoom);

            mSocket.on("room-record-on", roomRecordOn);
            mSocket.on("room-record-off",roomRecordOff);
            mSocket.connect();
        } catch (Exception e) {
            // An exception before IO.socket leaves mSocket holding whatever it held before this
            // call.
            mVCXSignalingObserver.onRoomErrorInRoom(e);
            e.printStackTrace();
        }
    }

    /**
     * Only this method, postClientLogs, sendMessageSocket and sendSDPSocket take mSocketLock; the
     * other emit methods read mSocket directly.
     */
    public void disconnect() {
        synchronized (mSocketLock) {
            if (mSocket != null) {
                // After this, sendMessageSocket, sendSDPSocket and postClientLogs send nothing,
                // and connectSignaling must run again before any other emit.
                mSocket.disconnect();
                mSocket = null;
            }
        }
    }

    /**
     * Decodes Base64 with DEFAULT flags into UTF-8 text, which must be a JSON object with a logId.
     * A null input, bad Base64, bad JSON or a missing logId all end in the catch and return null.
     */
    private final String decodeToken(String result) {
        try {
            String token = new String(Base64.decode(result.getBytes(), Base64.DEFAULT), "UTF-8");
            JSONObject jsonToken = new JSONObject(token);
            VCXConstant.LogId = jsonToken.getString("logId");
            Logging.d(VCXConstant.LogId, "token decoded");
            return token;
        } catch (Exception e) {
            Logging.d(VCXConstant.LogId, "Failed to decode token: " + e.getMessage());
            return null;
        }
    }

    /**
     * Needs a live socket because mSocket is used without the lock; the reply args go to
     * onAcknowledgeStartRecording.
     */
    public void startRecording() {
        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject();
            // org.json removes a key that is put with a null value, so the object emitted below is
            // empty.
            jsonObject.put("to", null);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Logging.d(VCXConstant.LogId, "Recording start:");
        mSocket.emit("startRecord", jsonObject, new Ack() {
            @Override
            public void call(Object... args) {
                mVCXSignalingObserver.onAcknowledgeStartRecording(args);
            }
        });

    }

    public void stopRecording() {

        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject();
            // As in startRecording, the null value leaves the emitted object empty.
            jsonObject.put("id", null);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Logging.d(VCXConstant.LogId, "Recording stop:");
        mSocket.emit("stopRecord", jsonObject, new Ack() {
            @Override
            public void call(Object... args) {
                mVCXSignalingObserver.onAcknowledgeStopRecording(args);
            }
        });
    }

    /**
     * Reads the log file and emits on an AsyncTask worker thread, keeping file I/O off the
     * caller's thread. Nothing is sent while LogId is null or once disconnected.
     */
    public void postClientLogs()
    {
        AsyncTask.execute( new Runnable() {

            @Override
            public void run() {
                VCXLogsUtil vcxLogsUtil = VCXLogsUtil.getInstance(mActivity);
                // The file is read before the lock is taken, so slow I/O does not hold up the
                // guarded emitters.
                String logs = vcxLogsUtil.readLogsFromFile();
                Logging.d(VCXConstant.LogId, "posting client logs:");
                synchronized (mSocketLock) {
                    if(VCXConstant.LogId!=null && mSocket != null)
                    {
                        // Sends LogId and the log text as two separate arguments; the reply goes
                        // to onAcknowledgeLogsInRoom.
                        mSocket.emit("clientLogPosted", VCXConstant .LogId,logs,onAcknowledgeClientLogs);

                    }
                }
            }
        });
    }
    public void requestFloor() {
        // Sends the event with no payload, only the Ack, whose reply goes to
        // onAcknowledgeRequestFloorInRoom.
        mSocket.emit("requestFloor",onAcknowledgeRequestFloor);

    }
    /**
     * Normalises the code without regard to case into grantFloor, denyFloor or releaseFloor, so
     * "GRANTFLOOR" is sent as "grantFloor"; any other code sends an empty message. clientId is
     * stored in the field before the emit.
     */
    public void processFloorRequest(String processFloorRequestCode , String clientId)
    {
        this.clientId = clientId;
        String message = "";
        if(processFloorRequestCode.equalsIgnoreCase("grantFloor")) {
            message = "grantFloor";
        }
        else if (processFloorRequestCode.equalsIgnoreCase("denyFloor")) {
            message = "denyFloor";
        }
        else if (processFloorRequestCode.equalsIgnoreCase("releaseFloor")) {
            message = "releaseFloor";
        }
        mSocket.emit("processFloorRequest",clientId,message,onAcknowledgeProcessFloorRequest);
    }

   /**
    * Unlike processFloorRequest, passes the code through unchanged, leaves the clientId field
    * alone and discards the server's reply.
    */
   public void previousProcessFloorRequest (String processFloorRequestCode , String clientId)
   {
       mSocket.emit("processFloorRequest",clientId,processFloorRequestCode,new Ack() {
           @Override
           public void call(Object... args) {

           }
       });
   }
    /**
     * Each mute method emits with a fixed Ack field that forwards the reply args to the matching
     * observer callback. muteUser and unMuteUser send clientId as their only payload.
     */
    public void muteAll ()
    {
        mSocket.emit("muteAll",onAcknowledgeMuteAll);
    }

    public void unMuteAll ()
    {
        mSocket.emit("unMuteAll",onAcknowledgeUnMuteAll);

    }
    public void muteUser (String clientId) {
        mSocket.emit("muteUser",clientId,onAcknowledgeMuteUser);

    }
    public void unMuteUser (String clientId) {
        mSocket.emit("unMuteUser",clientId,onAcknowledgeUnMuteUser);
    }
    public void muteSelfAudio () { }

   private Ack onAcknowledgeMuteAll = new Ack() {
        @Override
        public void call(Object... args) {
            mVCXSignalingObserver.onAcknowledgeMuteAllInRoom(args);
        }
    };

   private Ack onAcknowledgeUnMuteAll = new Ack() {
        @Override
        public void call(Object... args) {
            mVCXSignalingObserver.onAcknowledgeUnMuteAllInRoom(args);
        }
    };
  private   Ack onAcknowledgeMuteUser = new Ack() {
        @Override
        public void call(Object... args) {
            mVCXSignalingObserver.onAcknowledgeMuteUserInRoom(args);
        }
    };

  private Ack onAcknowledgeUnMuteUser = new Ack() {
        @Override
        public void call(Object... args) {
            mVCXSignalingObserver.onAcknowledgeUnMuteUserInRoom(args);
        }
    };
 private   Ack onAcknowledgeClientLogs = new Ack() {
        @Override
        public void call(Object... args) {
            mVCXSignalingObserver.onAcknowledgeLogsInRoom(args);
        }
    };
    private   Ack onAcknowledgeRequestFloor = new Ack() {
        @Override
        public void call(Object... args) {
            mVCXSignalingObserver.onAcknowledgeRequestFloorInRoom(args);
        }
    };
   private Ack onAcknowledgeProcessFloorRequest = new Ack() {
        @Override
        public void call(Object... args) {
            mVCXSignalingObserver.onAcknowledgeProcessFloorInRoom(args);
        }
    };

   /**
    * Runs on every connect event. sendMessageSocket emits the stored token, parsed as JSON, on the
    * "token" channel, and the reply goes to onAcknowledge.
    */
   private Emitter.Listener onConnect = new Emitter.Listener() {
        public void call(Object... args) {
            Logging.d(VCXConstant.LogId, "Socket Connected");

            if (!isReconnected) {
                sendMessageSocket("token", token, onAcknowledge);
            }
        }
    };

    private Emitter.Listener onDisconnect = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            Logging.d(VCXConstant.LogId, "Socket DisConnected");
            // Every drop reports onReconnectInRoom here, so for the first outage the observer can
            // get this callback both here and from onReconnect.
            mVCXSignalingObserver.onReconnectInRoom();

        }
    };

    /**
     * Connect errors, timeouts, error, connection_failed and the reconnect-progress events are
     * only logged. Of the connection events, only disconnect and the first reconnect reach the
     * observer.
     */
    private Emitter.Listener onConnectError = new Emitter.Listener() {
        public void call(Object... args) {
            Logging.d(VCXConstant.LogId, "Socket Error");
        }
    };

   private  Emitter.Listener onTimeOutError = new Emitter.Listener() {
        public void call(Object... args) {
            Logging.d(VCXConstant.LogId, "TimeOutError: " + args);
        }
    };

    private Emitter.Listener onRemoveTrack = new Emitter.Listener() {
        public void call(Object... args) {
            Logging.d(VCXConstant.LogId, "RemoveTrack: " + args);
        }
    };

   private Emitter.Listener onUnpublish_me = new Emitter.Listener() {
        public void call(Object... args) {
            Logging.d(VCXConstant.LogId, "Unpublish_me: " + args);
        }
    };

 private   Emitter.Listener onBandwidthAlert = new Emitter.Listener() {
        public void call(Object... args) {
            mVCXSignalingObserver.onBandWidthAlertInRoom(args);
            Logging.d(VCXConstant.LogId, "BandWidthAlert: " + args);
        }
    };

  private  Emitter.Listener onConnection_failed = new Emitter.Listener() {
        public void call(Object... args) {
            Logging.d(VCXConstant.LogId, "Connection_failed: " + args);
        }
    };

  private  Emitter.Listener onError = new Emitter.Listener() {
        public void call(Object... args) {
            Logging.d(VCXConstant.LogId, "onError: " + args);
        }
    };
  private  Emitter.Listener onReconnecting = new Emitter.Listener() {
        public void call(Object... args) {
            Logging.d(VCXConstant.LogId, "Reconnecting: " + args);
        }
    };
 private   Emitter.Listener onReconnect = new Emitter.Listener() {
        public void call(Object... args) {
            // Only the first reconnect after connectSignaling notifies the observer. Setting the
            // flag also stops onConnect from sending the token again on this and later connects.
            if (!isReconnected) {
                isReconnected = true;
                mVCXSignalingObserver.onReconnectInRoom();
            }
            Logging.d(VCXConstant.LogId, "Reconnect: " + args);

        }
    };

    private Emitter.Listener onReconnected = new Emitter.Listener() {
        public void call(Object... args) {
            Logging.d(VCXConstant.LogId, "Reconnected: " + args);
        }
    };

   private Emitter.Listener onReconnect_attempt = new Emitter.Listener() {
        public void call(Object... args) {
            Logging.d(VCXConstant.LogId, "Reconnect_attempt: " + args);
        }
    };

   private Emitter.Listener onReconnect_error = new Emitter.Listener() {
        public void call(Object... args) {
            Logging.d(VCXConstant.LogId, "Reconnect_error: " + args);
        }
    };

  private  Emitter.Listener onReConnectFailed = new Emitter.Listener() {
        public void call(Object... args) {
            Logging.d(VCXConstant.LogId, "ReConnectFailed: " + args);
        }
    };

   /**
    * User join and leave events are forwarded with their raw args; user-subscribed and
    * user-unsubscribed below are only logged.
    */
   private Emitter.Listener onUserConnected = new Emitter.Listener() {
        public void call(Object... args) {
            mVCXSignalingObserver.onUserConnectedInRoom(args);
        }
    };

  private  Emitter.Listener onUserDisconnected = new Emitter.Listener() {
        public void call(Object... args) {
            mVCXSignalingObserver.onUserDisConnectedInRoom(args);
        }
    };

   private Emitter.Listener onUserSubscribed = new Emitter.Listener() {
        public void call(Object... args) {
            Logging.d(VCXConstant.LogId, "UserSubscribed: " + args);
        }
    };

  private  Emitter.Listener onUserUnsubscribed = new Emitter.Listener() {
        public void call(Object... args) {
            Logging.d(VCXConstant.LogId, "UserUnsubscribed: " + args);
        }
    };

  private  Emitter.Listener onSubscribeP2PListener = new Emitter.Listener() {
        public void call(Object... args) {
            Logging.d(VCXConstant.LogId, "SubsCribeP2PListener: " + args);
        }
    };

   private Emitter.Listener onPublishP2PListener = new Emitter.Listener() {
        public void call(Object... args) {
            Logging.d(VCXConstant.LogId, "PublishP2PListener: " + args);
        }
    };

  /**
   * Like the P2P and publish_me listeners, this one only logs. Among the signalling-type events,
   * only media_engine_connecting reaches the observer.
   */
  private  Emitter.Listener onSignalingMessagePeer = new Emitter.Listener() {
        public void call(Object... args) {
            Logging.d(VCXConstant.LogId, "SignalingMessagePeer: " + args);
        }
    };

  private  Emitter.Listener onPublishMe = new Emitter.Listener() {
        public void call(Object... args) {
            Logging.d(VCXConstant.LogId, "PublishMe: " + args);
        }
    };

  private  Emitter.Listener onSignalingMessage = new Emitter.Listener() {
        public void call(Object... args) {
            Logging.d(VCXConstant.LogId, "SignalingMessage: " + args);
        }
    };

  private  Emitter.Listener onSignalingMediaConnecting = new Emitter.Listener() {
        public void call(Object... args) {
            Logging.d(VCXConstant.LogId, "SignalingMediaConnecting: " + args);
            mVCXSignalingObserver.onReceiveSignalingMessage(args);
        }
    };

  private  Emitter.Listener onAddStreamListener = new Emitter.Listener() {
        public void call(Object... args) {
            Logging.d(VCXConstant.LogId, "AddStreamListener: " + args);
            mVCXSignalingObserver.onAddStreamInRoom(args);
        }
    };


  private  Emitter.Listener onDataStreamListener = new Emitter.Listener() {
        public void call(Object... args) {
            mVCXSignalingObserver.onDataAdded(args);
        }
    };

  private  Emitter.Listener onRemoveStreamListener = new Emitter.Listener() {
        public void call(Object... args) {
            mVCXSignalingObserver.onRemoveStreamInRoom(args);
        }
    };
    /**
     * The server's floorRequested event maps to onfloorRequestedProcessedInRoom. The floor,
     * hard-mute and recording listeners below each forward their args unchanged.
     */
    private Emitter.Listener onfloorRequestedProcessed = new Emitter.Listener() {
        public void call(Object... args) {
            mVCXSignalingObserver.onfloorRequestedProcessedInRoom(args);

        }
    };

   private Emitter.Listener onfloorGrantedSuccess = new Emitter.Listener() {
        public void call(Object... args) {
            mVCXSignalingObserver.onfloorGrantedSuccessInRoom(args);

        }
    };
   private Emitter.Listener onfloorDenySuccess = new Emitter.Listener() {
        public void call(Object... args) {
            mVCXSignalingObserver.onfloorDenySuccessInRoom(args);
        }
    };
  private  Emitter.Listener onfloorReleasedSuccess = new Emitter.Listener() {
        public void call(Object... args) {
            mVCXSignalingObserver.onfloorReleasedSuccessInRoom(args);
        }
    };
   private Emitter.Listener onhardMute = new Emitter.Listener() {
        public void call(Object... args) {
            mVCXSignalingObserver.onhardMuteSuccessInRoom(args);
        }
    };
  private  Emitter.Listener onhardMuteRoom = new Emitter.Listener() {
        public void call(Object... args) {
            mVCXSignalingObserver.onhardMuteRoomSuccessInRoom(args);
        }
    };
   private Emitter.Listener roomRecordOn = new Emitter.Listener() {
        public void call(Object... args) {

            mVCXSignalingObserver.roomRecordOnSuccessInRoom(args);
        }
    };
   private Emitter.Listener roomRecordOff = new Emitter.Listener() {
        public void call(Object... args) {
            mVCXSignalingObserver.roomRecordOffSuccessInRoom(args);
        }
    };
    /**
     * Shared reply handler for the token handshake and for emitEvent when no explicit Ack is
     * given.
     */
    private Ack onAcknowledge = new Ack() {
        @Override
        public void call(Object... args) {
            mVCXSignalingObserver.onAcknowledgeInRoom(args);
        }
    };


    /**
     * Returns null when getInstance or init throws, and connectSignaling passes that null into the
     * socket options.
     */
    private SSLContext createSslContext() {
        SSLContext mySSLContext = null;
        try {
            mySSLContext = SSLContext.getInstance("TLS");
            // default trust managers validate the server certificate chain
            mySSLContext.init(null, null, null);

        } catch (Exception e) {
            e.printStackTrace();
        }
        return mySSLContext;
    }



    /**
     * Under mSocketLock, this does nothing once disconnected. The payload is always the stored
     * token reparsed as a JSONObject, and a parse failure goes to onRoomErrorInRoom.
     */
    public void sendMessageSocket(String channel, Object param,Ack ack) {
        synchronized (mSocketLock) {
            if (mSocket == null) {
                return;
            }
            try {
                JSONObject jsonObject = new JSONObject(token);
                mSocket.emit(channel, jsonObject, ack);
            } catch (Exception e) {
                mVCXSignalingObserver.onRoomErrorInRoom(e);
                e.printStackTrace();
            }
        }
    }

    public void unpublishStream(String type, String streamId, Ack ack) {
        try {
            // streamId must be a decimal long: "42" is sent as 42. A non-numeric id or a null
            // socket ends in the catch, so nothing is sent and ack is never called.
            mSocket.emit(type, Long.parseLong(streamId), ack);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    public void emitEvent(String type, JSONObject jsonObj) {
        // Needs a live socket; the reply reaches onAcknowledgeInRoom through onAcknowledge.
        mSocket.emit(type, jsonObj, onAcknowledge);
    }

    public void emitEvent(String type, JSONObject jsonObj, Ack ack) {
        mSocket.emit(type, jsonObj, ack);
    }

    public void sendMessage(String type, JSONObject jsonObj) {
        // No Ack object is passed, so no reply handler is attached to this emit.
        mSocket.emit(type, jsonObj, null);
    }

    /**
     * Returns without emitting once disconnected, so ack is then never called. Otherwise it emits
     * type with msgObject_JSON1, a null second argument and ack.
     */
    void sendSDPSocket(String type, JSONObject msgObject_JSON1, JSONObject msgObject_JSON2, Ack ack, final String sdpType) {
        synchronized (mSocketLock) {
            if (mSocket == null) {

                return;
            }
            mSocket.emit(type, msgObject_JSON1, null, ack);
        }
    }

}
