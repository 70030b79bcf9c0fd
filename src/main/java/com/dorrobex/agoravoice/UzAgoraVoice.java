/*
 * Bridges a web view's script calls to a voice-only RtcEngine, with each jsmethod_ reading its
 * arguments from the UZModuleContext, calling the engine, and answering through one of a few
 * shared callback helpers. A call to jsmethod_init must come first: it creates the shared
 * EventListener, then the engine bound to it, and reports whether the engine exists. Until then,
 * every other jsmethod_ returns without calling the engine or answering the caller. Asynchronous
 * engine events go to EventListener, which holds the contexts handed to it by the join, leave and
 * listener methods.
 */
package com.dorrobex.agoravoice;

import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.uzmodule.UZModule;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import io.agora.rtc.RtcEngine;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("unused")
public class UzAgoraVoice extends UZModule {

    /**
     * Created once by initRtcEngine and reused by every later call; while null, every jsmethod_
     * except init does nothing.
     */
    private RtcEngine mRtcEngine;
    /**
     * Shared between the engine, which receives it at creation, and the jsmethod_ calls that hand
     * it contexts for joins, leaves and event subscriptions.
     */
    private EventListener mEventListener;

    public UzAgoraVoice(UZWebView webView) {
        super(webView);
    }

    /**
     * Order matters: the listener must exist before the engine is created, or null would be passed
     * to RtcEngine.create as the event handler.
     */
    public void jsmethod_init(UZModuleContext moduleContext) {
        initEventListener();
        initRtcEngine(moduleContext);
        initCallBack(moduleContext);
    }

    public void jsmethod_setParameters(UZModuleContext moduleContext) {
        if (mRtcEngine != null) {
            String options = moduleContext.optString("options");
            int code = mRtcEngine.setParameters(options);
            statusCallBack(moduleContext, code);
        }
    }

    public void jsmethod_getParameters(UZModuleContext moduleContext) {
        if (mRtcEngine != null) {
            String parameter = moduleContext.optString("parameter");
            String args = moduleContext.optString("args");
            String result = mRtcEngine.getParameter(parameter, args);
            getParaCallBack(moduleContext, result);
        }
    }

    public void jsmethod_joinChannel(UZModuleContext moduleContext) {
        if (mRtcEngine != null) {
            // Video is turned off on every join, so channels are joined for audio only.
            mRtcEngine.disableVideo();
            // The context is handed to the listener before joining, so the caller has a place to
            // be answered whether or not joinChannel fails right away.
            mEventListener.setJoinCallBack(moduleContext);
            String channelKey = moduleContext.optString("channelKey");
            // An empty key is turned into null before it is passed to joinChannel, while a null
            // key is passed on unchanged.
            if (channelKey != null && channelKey.isEmpty()) {
                channelKey = null;
            }
            String channelName = moduleContext.optString("channelName");
            int uid = moduleContext.optInt("uid");
            int errCode = mRtcEngine.joinChannel(
                    channelKey, channelName, null, uid);
            // A negative return code is passed to joinCallBack at once, with null and zeros for
            // the other arguments, so the caller still gets an answer.
            if (errCode < 0) {
                mEventListener.joinCallBack(errCode, null, 0, 0);
            }
        }
    }

    public void jsmethod_leaveChannel(UZModuleContext moduleContext) {
        if (mRtcEngine != null) {
            // Same pattern as joining: the context is stored first, and a negative leaveChannel
            // code is reported at once through leaveCallBack.
            mEventListener.setLeaveCallBack(moduleContext);
            int code = mRtcEngine.leaveChannel();
            if (code < 0) {
                mEventListener.leaveCallBack(null, false);
            }
        }
    }

    public void jsmethod_renewChannelKey(UZModuleContext moduleContext) {
        if (mRtcEngine != null) {
            String channelKey = moduleContext.optString("channelKey");
            int code = mRtcEngine.renewChannelKey(channelKey);
            statusCallBack(moduleContext, code);
        }
    }

    public void jsmethod_muteLocalAudioStream(UZModuleContext moduleContext) {
        if (mRtcEngine != null) {
            // If "muted" is absent, it defaults to true, so a call without arguments mutes.
            boolean mute = moduleContext.optBoolean("muted", true);
            int code = mRtcEngine.muteLocalAudioStream(mute);
            statusCallBack(moduleContext, code);
        }
    }

    public void jsmethod_muteAllRemoteAudioStreams(UZModuleContext moduleContext) {
        if (mRtcEngine != null) {
            boolean mute = moduleContext.optBoolean("muted", true);
            int code = mRtcEngine.muteAllRemoteAudioStreams(mute);
            statusCallBack(moduleContext, code);
        }
    }

    public void jsmethod_muteRemoteAudioStream(UZModuleContext moduleContext) {
        if (mRtcEngine != null) {
            boolean mute = moduleContext.optBoolean("muted", true);
            int uid = moduleContext.optInt("uid");
            int code = mRtcEngine.muteRemoteAudioStream(uid, mute);
            statusCallBack(moduleContext, code);
        }
    }

    public void jsmethod_setEnableSpeakerphone(UZModuleContext moduleContext) {
        if (mRtcEngine != null) {
            boolean enable = moduleContext.optBoolean("enabled", true);
            int code = mRtcEngine.setEnableSpeakerphone(enable);
            statusCallBack(moduleContext, code);
        }
    }

    public void jsmethod_startAudioRecording(UZModuleContext moduleContext) {
        if (mRtcEngine != null) {
            String filePath = moduleContext.optString("filePath");
            // The path is resolved with makeRealPath, and the resolved path is what the engine
            // records to and what pathCallBack returns as realPath.
            if (filePath != null) {
                filePath = makeRealPath(filePath);
            }
            int code = mRtcEngine.startAudioRecording(filePath);
            pathCallBack(moduleContext, code, filePath);
        }
    }

    public void jsmethod_stopAudioRecording(UZModuleContext moduleContext) {
        if (mRtcEngine != null) {
            int code = mRtcEngine.stopAudioRecording();
            statusCallBack(moduleContext, code);
        }
    }

    public void jsmethod_getCallId(UZModuleContext moduleContext) {
        if (mRtcEngine != null) {
            String callId = mRtcEngine.getCallId();
            callIdCallBack(moduleContext, callId);
        }
    }

    public void jsmethod_rate(UZModuleContext moduleContext) {
        if (mRtcEngine != null) {
            String callId = moduleContext.optString("callId");
            String description = moduleContext.optString("description");
            int rating = moduleContext.optInt("rating");
            // The rating is clamped to 1..10 before being sent; for example, 0 becomes 1, 15
            // becomes 10, and 7 is sent unchanged.
            if (rating < 1) {
                rating = 1;
            }
            if (rating > 10) {
                rating = 10;
            }
            int code = mRtcEngine.rate(callId, rating, description);
            statusCallBack(moduleContext, code);
        }
    }

    public void jsmethod_complain(UZModuleContext moduleContext) {
        if (mRtcEngine != null) {
            String callId = moduleContext.optString("callId");
            String description = moduleContext.optString("description");
            int code = mRtcEngine.complain(callId, description);
            statusCallBack(moduleContext, code);
        }
    }

    public void jsmethod_monitorHeadsetEvent(UZModuleContext moduleContext) {
        if (mRtcEngine != null) {
            boolean monit = moduleContext.optBoolean("monitor", true);
            // Neither monitor method sends a callback, so the script side gets no answer from
            // these two calls.
            mRtcEngine.monitorHeadsetEvent(monit);
        }
    }

    public void jsmethod_monitorBluetoothHeadsetEvent(UZModuleContext moduleContext) {
        if (mRtcEngine != null) {
            boolean monit = moduleContext.optBoolean("monitor", true);
            mRtcEngine.monitorBluetoothHeadsetEvent(monit);
        }
    }

    public void jsmethod_isSpeakerphoneEnabled(UZModuleContext moduleContext) {
        if (mRtcEngine != null) {
            boolean status = mRtcEngine.isSpeakerphoneEnabled();
            // The boolean is mapped to a code, true to 0 and false to -1, so statusCallBack
            // reports the speakerphone state as its status field.
            statusCallBack(moduleContext, status ? 0 : -1);
        }
    }

    public void jsmethod_setSpeakerphoneVolume(UZModuleContext moduleContext) {
        if (mRtcEngine != null) {
            int volume = moduleContext.optInt("volume");
            // The volume is clamped to 0..255; for example, -5 is sent as 0 and 300 as 255.
            if (volume < 0) {
                volume = 0;
            }
            if (volume > 255) {
                volume = 255;
            }
            int code = mRtcEngine.setSpeakerphoneVolume(volume);
            statusCallBack(moduleContext, code);
        }
    }

    public void jsmethod_enableAudioVolumeIndication(UZModuleContext moduleContext) {
        if (mRtcEngine != null) {
            int interval = moduleContext.optInt("interval");
            int smooth = moduleContext.optInt("smooth");
            int code = mRtcEngine.enableAudioVolumeIndication(interval, smooth);
            statusCallBack(moduleContext, code);
        }
    }

    public void jsmethod_setEncryptionSecret(UZModuleContext moduleContext) {
        if (mRtcEngine != null) {
            String secret = moduleContext.optString("secret");
            int code = mRtcEngine.setEncryptionSecret(secret);
            statusCallBack(moduleContext, code);
        }
    }

    public void jsmethod_setEncryptionMode(UZModuleContext moduleContext) {
        if (mRtcEngine != null) {
            String encryptionMode =
                    moduleContext.optString("encryptionMode", "aes-128-xts");
            int code = mRtcEngine.setEncryptionMode(encryptionMode);
            statusCallBack(moduleContext, code);
        }
    }

    public void jsmethod_startRecordingService(UZModuleContext moduleContext) {
        if (mRtcEngine != null) {
            String recordingKey = moduleContext.optString("recordingKey");
            int code = mRtcEngine.startRecordingService(recordingKey);
            statusCallBack(moduleContext, code);
        }
    }

    public void jsmethod_stopRecordingService(UZModuleContext moduleContext) {
        if (mRtcEngine != null) {
            String recordingKey = moduleContext.optString("recordingKey");
            int code = mRtcEngine.stopRecordingService(recordingKey);
            statusCallBack(moduleContext, code);
        }
    }

    public void jsmethod_setChannelProfile(UZModuleContext moduleContext) {
        if (mRtcEngine != null) {
            String profile = moduleContext.optString(
                    "profile", "communication");
            // 1 = live broadcasting, 0 = communication
            int id;
            // Only the exact, case-sensitive string "liveBroadcasting" selects 1, and any other
            // value falls back to 0.
            if (profile.equals("liveBroadcasting")) {
                id = 1;
            } else {
                id = 0;
            }
            int code = mRtcEngine.setChannelProfile(id);
            statusCallBack(moduleContext, code);
        }
    }

    public void jsmethod_startAudioMixing(UZModuleContext moduleContext) {
        if (mRtcEngine != null) {
            String filePath = moduleContext.optString("filePath");
            if (filePath != null) {
                filePath = makeRealPath(filePath);
            }
            // loopback and replace both default to true and cycle defaults to 0 when absent, and
            // the resolved file path is returned the same way as for audio recording.
            boolean loopback = moduleContext.optBoolean("loopback", true);
            boolean replace = moduleContext.optBoolean("replace", true);
            int cycle = moduleContext.optInt("cycle", 0);
            int code = mRtcEngine.startAudioMixing(filePath, loopback, replace, cycle);
            pathCallBack(moduleContext, code, filePath);
        }
    }

    public void jsmethod_stopAudioMixing(UZModuleContext moduleContext) {
        if (mRtcEngine != null) {
            int code = mRtcEngine.stopAudioMixing();
            statusCallBack(moduleContext, code);
        }
    }

    public void jsmethod_warningListener(UZModuleContext moduleContext) {
        if (mRtcEngine != null) {
            boolean enable = moduleContext.optBoolean("enable", true);
            // Every *Listener method follows this shape: with enable true, or absent, its own
            // context is registered for that event; with enable false, the listener is given null
            // instead of this context.
            if (!enable) {
                moduleContext = null;
            }
            mEventListener.setWarningCallBack(moduleContext);
        }
    }

    public void jsmethod_errorListener(UZModuleContext moduleContext) {
        if (mRtcEngine != null) {
            boolean enable = moduleContext.optBoolean("enable", true);
            if (!enable) {
                moduleContext = null;
            }
            mEventListener.setErrCallBack(moduleContext);
        }
    }

    public void jsmethod_audioQualityListener(UZModuleContext moduleContext) {
        if (mRtcEngine != null) {
            boolean enable = moduleContext.optBoolean("enable", true);
            if (!enable) {
                moduleContext = null;
            }
            mEventListener.setAudioQualityCallBack(moduleContext);
        }
    }

    public void jsmethod_audioVolumeListener(UZModuleContext moduleContext) {
        if (mRtcEngine != null) {
            boolean enable = moduleContext.optBoolean("enable", true);
            if (!enable) {
                moduleContext = null;
            }
            mEventListener.setAudioVolumeCallBack(moduleContext);
        }
    }

    public void jsmethod_userJoinedListener(UZModuleContext moduleContext) {
        if (mRtcEngine != null) {
            boolean enable = moduleContext.optBoolean("enable", true);
            if (!enable) {
                moduleContext = null;
            }
            mEventListener.setUserJoinedCallBack(moduleContext);
        }
    }

    public void jsmethod_userOfflineListener(UZModuleContext moduleContext) {
        if (mRtcEngine != null) {
            boolean enable = moduleContext.optBoolean("enable", true);
            if (!enable) {
                moduleContext = null;
            }
            mEventListener.setUserOfflineCallBack(moduleContext);
        }
    }

    public void jsmethod_userMuteAudioListener(UZModuleContext moduleContext) {
        if (mRtcEngine != null) {
            boolean enable = moduleContext.optBoolean("enable", true);
            if (!enable) {
                moduleContext = null;
            }
            mEventListener.setUserMuteAudioCallBack(moduleContext);
        }
    }

    public void jsmethod_rtcStatsListener(UZModuleContext moduleContext) {
        if (mRtcEngine != null) {
            boolean enable = moduleContext.optBoolean("enable", true);
            if (!enable) {
                moduleContext = null;
            }
            mEventListener.setRtcStatsCallBack(moduleContext);
        }
    }

    public void jsmethod_rejoinChannelListener(UZModuleContext moduleContext) {
        if (mRtcEngine != null) {
            boolean enable = moduleContext.optBoolean("enable", true);
            if (!enable) {
                moduleContext = null;
            }
            mEventListener.setUserReJoinedCallBack(moduleContext);
        }
    }

    public void jsmethod_lastmileQualityListener(UZModuleContext moduleContext) {
        if (mRtcEngine != null) {
            boolean enable = moduleContext.optBoolean("enable", true);
            if (!enable) {
                moduleContext = null;
            }
            mEventListener.setLastmileQualityCallBack(moduleContext);
        }
    }

    public void jsmethod_connectionInterruptedListener(UZModuleContext moduleContext) {
        if (mRtcEngine != null) {
            boolean enable = moduleContext.optBoolean("enable", true);
            if (!enable) {
                moduleContext = null;
            }
            mEventListener.setConnectionInterruptedCallBack(moduleContext);
        }
    }

    public void jsmethod_connectionLostListener(UZModuleContext moduleContext) {
        if (mRtcEngine != null) {
            boolean enable = moduleContext.optBoolean("enable", true);
            if (!enable) {
                moduleContext = null;
            }
            mEventListener.setConnectionLostCallBack(moduleContext);
        }
    }

    public void jsmethod_networkQualityListener(UZModuleContext moduleContext) {
        if (mRtcEngine != null) {
            boolean enable = moduleContext.optBoolean("enable", true);
            if (!enable) {
                moduleContext = null;
            }
            mEventListener.setNetworkQualityCallBack(moduleContext);
        }
    }

    public void jsmethod_setLogFile(UZModuleContext moduleContext) {
        if (mRtcEngine != null) {
            String filePath = moduleContext.optString("filePath");
            if (filePath != null) {
                filePath = makeRealPath(filePath);
            }
            int code = mRtcEngine.setLogFile(filePath);
            pathCallBack(moduleContext, code, filePath);
        }
    }

    public void jsmethod_setClientRole(UZModuleContext moduleContext) {
        if (mRtcEngine != null) {
            String clientRole = moduleContext.optString(
                    "role", "BROADCASTER");
            String permissionKey = moduleContext.optString("permissionKey");
            // 1 = broadcaster, 2 = audience
            int role;
            // Only the exact string "BROADCASTER", which is also the default, selects role 1, and
            // any other value selects 2.
            if (clientRole.equals("BROADCASTER")) {
                role = 1;
            } else {
                role = 2;
            }
            int code = mRtcEngine.setClientRole(role, permissionKey);
            statusCallBack(moduleContext, code);
        }
    }

    public void jsmethod_enableDualStreamMode(UZModuleContext moduleContext) {
        if (mRtcEngine != null) {
            // Unlike the other boolean options, this one defaults to false when "enabled" is
            // absent.
            boolean enable = moduleContext.optBoolean("enabled", false);
            int code = mRtcEngine.enableDualStreamMode(enable);
            statusCallBack(moduleContext, code);
        }
    }

    private void initRtcEngine(UZModuleContext moduleContext) {
        // The engine is created only once, so later init calls reuse the existing engine and
        // ignore any new appId.
        if (mRtcEngine == null) {
            String appId = moduleContext.optString("appId");
            mRtcEngine = RtcEngine.create(mContext,
                    appId, mEventListener);
            // Connection monitoring and the last-mile test are switched on at creation, so their
            // events can reach the listener without a separate call.
            mRtcEngine.monitorConnectionEvent(true);
            mRtcEngine.enableLastmileTest();
        }
    }

    private void initEventListener() {
        // Idempotent: repeated init calls keep the same listener instance, so callbacks already
        // registered on it survive.
        if (mEventListener == null) {
            mEventListener = new EventListener();
        }
    }

    private void initCallBack(UZModuleContext moduleContext) {
        boolean status;
        // Status is true only when an engine now exists, whether it was just created or left from
        // an earlier init.
        if (mRtcEngine == null) {
            status = false;
        } else {
            status = true;
        }
        JSONObject ret = new JSONObject();
        try {
            ret.put("status", status);
            moduleContext.success(ret, true);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void callIdCallBack(UZModuleContext moduleContext, String callId) {
        JSONObject ret = new JSONObject();
        try {
            ret.put("callId", callId);
            moduleContext.success(ret, true);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Any code of 0 or above counts as success; for example, -1 gives {"status":false}, while 0
     * gives status true plus the resolved realPath.
     */
    private void pathCallBack(UZModuleContext moduleContext, int code, String realPath) {
        boolean status;
        JSONObject ret = new JSONObject();
        // realPath is included only on success, so a failed call returns the status alone.
        if (code < 0) {
            status = false;
        } else {
            status = true;
        }
        try {
            ret.put("status", status);
            if (status) {
                ret.put("realPath", realPath);
            }
            moduleContext.success(ret, true);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Maps an engine return code to a boolean: negative means failure, and 0 or any positive value
     * means success; for example, -2 gives {"status":false}.
     */
    private void statusCallBack(UZModuleContext moduleContext, int code) {
        boolean status;
        JSONObject ret = new JSONObject();
        if (code < 0) {
            status = false;
        } else {
            status = true;
        }
        try {
            ret.put("status", status);
            moduleContext.success(ret, true);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void getParaCallBack(UZModuleContext moduleContext, String result) {
        boolean status;
        JSONObject ret = new JSONObject();
        // Success here is judged by whether the engine returned a non-null string, not by a
        // numeric code.
        if (result == null) {
            status = false;
        } else {
            status = true;
        }
        try {
            ret.put("status", status);
            // With org.json, putting a null value removes the key instead of storing it, so a
            // failed lookup yields only {"status":false}.
            ret.put("result", result);
            moduleContext.success(ret, true);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

}
