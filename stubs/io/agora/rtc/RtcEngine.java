/*
 * Stand-in for Agora's 1.x voice SDK (native Android code that needs Agora's servers, and no
 * registry serves the 1.x API): a plain engine that keeps one session's state on this machine and
 * reports join and leave to its handler. What Agora's servers would send is delivered through
 * network().
 */
package io.agora.rtc;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

public class RtcEngine {

    private static final int ERR_INVALID_ARGUMENT = -2;
    private static final int ERR_REFUSED = -5;
    private static final List<String> ENCRYPTION_MODES =
            Arrays.asList("aes-128-xts", "aes-256-xts", "aes-128-ecb");

    private static IRtcEngineEventHandler sLastHandler;

    private final IRtcEngineEventHandler mHandler;
    private final Map<String, Object> mParameters = new HashMap<>();
    private final Set<String> mCallIds = new HashSet<>();
    private String mChannel;
    private String mCallId;
    private long mJoinedAt;
    private boolean mSpeakerphone;
    private boolean mRecording;
    private boolean mMixing;
    private boolean mRecordingService;

    private RtcEngine(IRtcEngineEventHandler handler) {
        mHandler = handler;
    }

    /**
     * appId is ignored here, whereas Agora's engine uses it to identify the app to its servers.
     */
    public static RtcEngine create(Object context, String appId, IRtcEngineEventHandler handler) {
        sLastHandler = handler;
        return new RtcEngine(handler);
    }

    /** The handler of the engine created last, for delivering what Agora's servers would send. */
    public static IRtcEngineEventHandler network() {
        return sLastHandler;
    }

    public int setParameters(String options) {
        if (options == null) {
            return ERR_INVALID_ARGUMENT;
        }
        try {
            JSONObject parameters = new JSONObject(options);
            for (String key : parameters.keySet()) {
                mParameters.put(key, parameters.get(key));
            }
            return 0;
        } catch (JSONException e) {
            return ERR_INVALID_ARGUMENT;
        }
    }

    public String getParameter(String parameter, String args) {
        Object value = mParameters.get(parameter);
        return value == null ? null : String.valueOf(value);
    }

    public int disableVideo() {
        return 0;
    }

    public int joinChannel(String channelKey, String channelName, String optionalInfo, int uid) {
        if (channelName == null || channelName.isEmpty()) {
            return ERR_INVALID_ARGUMENT;
        }
        if (mChannel != null) {
            return ERR_REFUSED;
        }
        mJoinedAt = System.currentTimeMillis();
        mChannel = channelName;
        mCallId = UUID.randomUUID().toString();
        mCallIds.add(mCallId);
        int ownUid = uid != 0 ? uid : 1 + new Random().nextInt(Integer.MAX_VALUE - 1);
        // The handler is called inside joinChannel itself, while Agora's engine reports the join
        // later from its own thread.
        mHandler.onJoinChannelSuccess(channelName, ownUid,
                (int) (System.currentTimeMillis() - mJoinedAt));
        return 0;
    }

    public int leaveChannel() {
        if (mChannel == null) {
            return ERR_REFUSED;
        }
        mChannel = null;
        mRecordingService = false;
        IRtcEngineEventHandler.RtcStats stats = new IRtcEngineEventHandler.RtcStats();
        stats.totalDuration = (int) ((System.currentTimeMillis() - mJoinedAt) / 1000);
        mHandler.onLeaveChannel(stats);
        return 0;
    }

    public int renewChannelKey(String channelKey) {
        return inChannelWithKey(channelKey);
    }

    /**
     * The mute calls change nothing and always return 0, whereas Agora's engine stops or resumes
     * the audio streams.
     */
    public int muteLocalAudioStream(boolean muted) {
        return 0;
    }

    public int muteAllRemoteAudioStreams(boolean muted) {
        return 0;
    }

    public int muteRemoteAudioStream(int uid, boolean muted) {
        return 0;
    }

    public int setEnableSpeakerphone(boolean enabled) {
        mSpeakerphone = enabled;
        return 0;
    }

    public boolean isSpeakerphoneEnabled() {
        return mSpeakerphone;
    }

    public int setSpeakerphoneVolume(int volume) {
        return volume < 0 || volume > 255 ? ERR_INVALID_ARGUMENT : 0;
    }

    public int startAudioRecording(String filePath) {
        int code = createFile(filePath);
        mRecording = mRecording || code == 0;
        return code;
    }

    public int stopAudioRecording() {
        boolean recording = mRecording;
        mRecording = false;
        return recording ? 0 : ERR_REFUSED;
    }

    public String getCallId() {
        return mCallId;
    }

    public int rate(String callId, int rating, String description) {
        if (rating < 1 || rating > 10) {
            return ERR_INVALID_ARGUMENT;
        }
        return complain(callId, description);
    }

    public int complain(String callId, String description) {
        return mCallIds.contains(callId) ? 0 : ERR_INVALID_ARGUMENT;
    }

    public int monitorHeadsetEvent(boolean monitor) {
        return 0;
    }

    public int monitorBluetoothHeadsetEvent(boolean monitor) {
        return 0;
    }

    public int monitorConnectionEvent(boolean monitor) {
        return 0;
    }

    public int enableLastmileTest() {
        return 0;
    }

    /**
     * No volume reports ever follow here, whereas Agora's engine then calls
     * onAudioVolumeIndication at each interval.
     */
    public int enableAudioVolumeIndication(int interval, int smooth) {
        return 0;
    }

    public int setEncryptionSecret(String secret) {
        return 0;
    }

    public int setEncryptionMode(String encryptionMode) {
        return ENCRYPTION_MODES.contains(encryptionMode) ? 0 : ERR_INVALID_ARGUMENT;
    }

    public int startRecordingService(String recordingKey) {
        int code = inChannelWithKey(recordingKey);
        mRecordingService = mRecordingService || code == 0;
        return code;
    }

    public int stopRecordingService(String recordingKey) {
        boolean running = mRecordingService;
        mRecordingService = false;
        return running ? 0 : ERR_REFUSED;
    }

    public int setChannelProfile(int profile) {
        return mChannel != null ? ERR_REFUSED : 0;
    }

    public int setClientRole(int role, String permissionKey) {
        return 0;
    }

    public int startAudioMixing(String filePath, boolean loopback, boolean replace, int cycle) {
        if (filePath == null || !new File(filePath).isFile()) {
            return ERR_INVALID_ARGUMENT;
        }
        mMixing = true;
        return 0;
    }

    public int stopAudioMixing() {
        boolean mixing = mMixing;
        mMixing = false;
        return mixing ? 0 : ERR_REFUSED;
    }

    public int setLogFile(String filePath) {
        return createFile(filePath);
    }

    public int enableDualStreamMode(boolean enabled) {
        return 0;
    }

    private int inChannelWithKey(String key) {
        if (key == null || key.isEmpty()) {
            return ERR_INVALID_ARGUMENT;
        }
        return mChannel == null ? ERR_REFUSED : 0;
    }

    private int createFile(String filePath) {
        if (filePath == null) {
            return ERR_INVALID_ARGUMENT;
        }
        try {
            File file = new File(filePath);
            file.createNewFile();
            return file.isFile() ? 0 : ERR_INVALID_ARGUMENT;
        } catch (IOException e) {
            return ERR_INVALID_ARGUMENT;
        }
    }
}
