package com.dorrobex.agoravoice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import io.agora.rtc.IRtcEngineEventHandler;
import io.agora.rtc.IRtcEngineEventHandler.AudioVolumeInfo;
import io.agora.rtc.IRtcEngineEventHandler.RtcStats;
import io.agora.rtc.RtcEngine;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Calls the module's jsmethods by name, as the host does, and checks what the JS callbacks get. */
public class UzAgoraVoiceTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private UzAgoraVoice module;

    @Before
    public void setUp() throws Exception {
        // Tests that fire events through RtcEngine.network() rely on this init creating the most
        // recent engine.
        module = new UzAgoraVoice(new UZWebView(folder.getRoot()));
        // JSON-java accepts unquoted keys and single-quoted strings, which keeps the params short.
        assertTrue(status("init", "{appId:'a1'}"));
    }

    /** Every reply that the call's callback receives, now and later. */
    private List<JSONObject> call(String name, String params) throws Exception {
        // The callback appends to this list and is not filled once, so events fired after the call
        // still land here; listener tests read the list after firing.
        List<JSONObject> replies = new ArrayList<>();
        // An unknown name throws NoSuchMethodException. An exception thrown inside the method
        // arrives wrapped in InvocationTargetException.
        UzAgoraVoice.class.getMethod("jsmethod_" + name, UZModuleContext.class)
                .invoke(module, new UZModuleContext(new JSONObject(params), replies::add));
        return replies;
    }

    private JSONObject reply(String name, String params) throws Exception {
        List<JSONObject> replies = call(name, params);
        // Zero replies means the method answered nothing, and two means it answered twice; the
        // method name is the failure message.
        assertEquals(name, 1, replies.size());
        return replies.get(0);
    }

    private boolean status(String name, String params) throws Exception {
        return reply(name, params).getBoolean("status");
    }

    private String join() throws Exception {
        // uid 7 is fixed so replies can be checked. The engine allows one channel at a time, so a
        // second join in one test without a leave is refused.
        assertTrue(status("joinChannel", "{channelName:'room1', uid:7}"));
        // The call id is read right after joining. rate and complain accept only ids that the
        // engine has handed out.
        return reply("getCallId", "{}").getString("callId");
    }

    @Test
    public void callsBeforeInitAnswerNothing() throws Exception {
        // This second module is never initialised, while setUp's init ran on the other one, so the
        // check shows that the init state belongs to each module.
        module = new UzAgoraVoice(new UZWebView(folder.getRoot()));
        for (Method method : UzAgoraVoice.class.getMethods()) {
            String name = method.getName();
            if (name.startsWith("jsmethod_") && !name.equals("jsmethod_init")) {
                // substring(9) strips the nine-character prefix; for example, jsmethod_rate
                // becomes rate.
                assertEquals(name, 0, call(name.substring(9), "{channelName:'room1'}").size());
            }
        }
    }

    @Test
    public void secondInitKeepsTheFirstEngine() throws Exception {
        join();
        // A replaced engine would have no channel and would refuse leaveChannel, so status true
        // shows the first engine is still in use.
        assertTrue(status("init", "{appId:'other'}"));
        assertTrue(status("leaveChannel", "{}"));
    }

    @Test
    public void parameters() throws Exception {
        // options is a JSON string inside the params. The engine stores each key, and getParameter
        // returns the value as text, so 5 comes back as "5".
        assertTrue(status("setParameters", "{options:'{\"che.audio.aec\":5}'}"));
        JSONObject set = reply("getParameters", "{parameter:'che.audio.aec'}");
        assertTrue(set.getBoolean("status"));
        assertEquals("5", set.getString("result"));
        // An unset parameter gives a null value, which shows up as status false with no result
        // key.
        JSONObject unset = reply("getParameters", "{parameter:'never'}");
        assertFalse(unset.getBoolean("status"));
        assertFalse(unset.has("result"));
    }

    @Test
    public void joinAndLeave() throws Exception {
        // An empty channelKey is accepted. The engine reports the join inside joinChannel, so the
        // single reply already carries channel, uid and elapsed.
        JSONObject joined = reply("joinChannel", "{channelKey:'', channelName:'room1', uid:7}");
        assertTrue(joined.getBoolean("status"));
        assertEquals("room1", joined.getString("channel"));
        assertEquals(7, joined.getInt("uid"));
        assertTrue(joined.has("elapsed"));
        JSONObject left = reply("leaveChannel", "{}");
        assertTrue(left.getBoolean("status"));
        // totalDuration is whole seconds since the join, and the engine divides milliseconds by
        // 1000, so an immediate leave gives 0.
        assertEquals(0, left.getInt("totalDuration"));
    }

    @Test
    public void refusedJoinAndLeaveAnswerFalseAtOnce() throws Exception {
        // An empty channel name and a leave without a channel are both refused with negative
        // codes, yet each still replies exactly once.
        assertFalse(status("joinChannel", "{channelName:''}"));
        assertFalse(status("leaveChannel", "{}"));
    }

    @Test
    public void channelKeyAndRecordingService() throws Exception {
        join();
        // renewChannelKey and startRecordingService both need a non-empty key and a joined
        // channel, which join() supplies. The stop succeeds only because the start set the flag.
        assertTrue(status("renewChannelKey", "{channelKey:'k2'}"));
        assertTrue(status("startRecordingService", "{recordingKey:'r1'}"));
        assertTrue(status("stopRecordingService", "{recordingKey:'r1'}"));
    }

    @Test
    public void muteAudio() throws Exception {
        assertTrue(status("muteLocalAudioStream", "{muted:true}"));
        assertTrue(status("muteAllRemoteAudioStreams", "{muted:false}"));
        assertTrue(status("muteRemoteAudioStream", "{uid:5, muted:true}"));
    }

    @Test
    public void speakerphone() throws Exception {
        assertTrue(status("setEnableSpeakerphone", "{enabled:false}"));
        // Here status carries the flag's value, so false means the speakerphone is off, not that
        // the call failed.
        assertFalse(status("isSpeakerphoneEnabled", "{}"));
        // With no enabled parameter, the speakerphone still turns on, so the module's default for
        // enabled is true.
        assertTrue(status("setEnableSpeakerphone", "{}"));
        assertTrue(status("isSpeakerphoneEnabled", "{}"));
    }

    @Test
    public void outOfRangeVolumeAndRatingAreClamped() throws Exception {
        // The engine refuses volumes outside 0 to 255 and ratings outside 1 to 10, so status true
        // for 300, -5, 15 and 0 means the module brings them into range first.
        assertTrue(status("setSpeakerphoneVolume", "{volume:300}"));
        assertTrue(status("setSpeakerphoneVolume", "{volume:-5}"));
        String callId = join();
        assertTrue(status("rate", "{callId:'" + callId + "', rating:15}"));
        assertTrue(status("rate", "{callId:'" + callId + "', rating:0}"));
    }

    @Test
    public void callFeedback() throws Exception {
        String callId = join();
        assertTrue(status("rate", "{callId:'" + callId + "', rating:8, description:'clear'}"));
        assertTrue(status("complain", "{callId:'" + callId + "', description:'echo'}"));
        // An id the engine never issued gives a negative code, hence status false.
        assertFalse(status("complain", "{callId:'unknown'}"));
    }

    @Test
    public void filesResolveFsPaths() throws Exception {
        JSONObject recording = reply("startAudioRecording", "{filePath:'fs://call.aac'}");
        assertTrue(recording.getBoolean("status"));
        assertEquals(new File(folder.getRoot(), "call.aac").getPath(), recording.getString("realPath"));
        assertTrue(status("stopAudioRecording", "{}"));
        JSONObject log = reply("setLogFile", "{filePath:'fs://agora.log'}");
        assertTrue(new File(log.getString("realPath")).isFile());
    }

    @Test
    public void audioMixing() throws Exception {
        // Before the file exists, the engine refuses mixing, and the failed reply carries no
        // realPath.
        JSONObject missing = reply("startAudioMixing", "{filePath:'fs://song.mp3'}");
        assertFalse(missing.getBoolean("status"));
        assertFalse(missing.has("realPath"));
        folder.newFile("song.mp3");
        JSONObject mixing = reply("startAudioMixing", "{filePath:'fs://song.mp3', cycle:2}");
        assertEquals(new File(folder.getRoot(), "song.mp3").getPath(), mixing.getString("realPath"));
        assertTrue(status("stopAudioMixing", "{}"));
    }

    @Test
    public void headsetMonitoringAnswersNothing() throws Exception {
        // These methods send no reply at all, so the list stays empty instead of holding one
        // status.
        assertEquals(0, call("monitorHeadsetEvent", "{monitor:true}").size());
        assertEquals(0, call("monitorBluetoothHeadsetEvent", "{monitor:false}").size());
    }

    @Test
    public void speakerVolumes() throws Exception {
        assertTrue(status("enableAudioVolumeIndication", "{interval:200, smooth:3}"));
        List<JSONObject> volumes = call("audioVolumeListener", "{}");
        AudioVolumeInfo speaker = new AudioVolumeInfo();
        speaker.uid = 5;
        speaker.volume = 80;
        // The engine never raises volume reports by itself, so the test delivers one through the
        // handler and expects speakers as an array of {uid, volume}.
        RtcEngine.network().onAudioVolumeIndication(new AudioVolumeInfo[] {speaker}, 90);
        JSONObject report = volumes.get(0);
        assertEquals(5, report.getJSONArray("speakers").getJSONObject(0).getInt("uid"));
        assertEquals(80, report.getJSONArray("speakers").getJSONObject(0).getInt("volume"));
        assertEquals(90, report.getInt("totalVolume"));
    }

    @Test
    public void encryption() throws Exception {
        assertTrue(status("setEncryptionSecret", "{secret:'s3cret'}"));
        // With no encryptionMode the call succeeds, so the module supplies a mode the engine
        // accepts. rot13 is not one of the engine's modes, so it gives status false.
        assertTrue(status("setEncryptionMode", "{}"));
        assertFalse(status("setEncryptionMode", "{encryptionMode:'rot13'}"));
    }

    @Test
    public void profileRoleAndDualStream() throws Exception {
        // Profile and role are passed as names. setChannelProfile succeeds only while no channel
        // is joined, which holds here.
        assertTrue(status("setChannelProfile", "{profile:'liveBroadcasting'}"));
        assertTrue(status("setClientRole", "{role:'AUDIENCE', permissionKey:'p'}"));
        assertTrue(status("enableDualStreamMode", "{enabled:true}"));
    }

    @Test
    public void warningsAndErrorsUntilDetached() throws Exception {
        List<JSONObject> warnings = call("warningListener", "{}");
        List<JSONObject> errors = call("errorListener", "{}");
        RtcEngine.network().onWarning(104);
        RtcEngine.network().onError(17);
        // enable:false detaches only the warning listener, so warning 106 is never delivered and
        // the list keeps one entry.
        call("warningListener", "{enable:false}");
        RtcEngine.network().onWarning(106);
        assertEquals(1, warnings.size());
        assertEquals(104, warnings.get(0).getInt("warn"));
        assertEquals(17, errors.get(0).getInt("err"));
    }

    @Test
    public void remoteUsers() throws Exception {
        List<JSONObject> joined = call("userJoinedListener", "{}");
        List<JSONObject> offline = call("userOfflineListener", "{}");
        List<JSONObject> muted = call("userMuteAudioListener", "{}");
        IRtcEngineEventHandler network = RtcEngine.network();
        // All three events use uid 5, and each lands only in its own listener's list.
        network.onUserJoined(5, 120);
        network.onUserOffline(5, 1);
        network.onUserMuteAudio(5, true);
        assertEquals(120, joined.get(0).getInt("elapsed"));
        assertEquals(1, offline.get(0).getInt("reason"));
        assertTrue(muted.get(0).getBoolean("muted"));
        assertEquals(5, muted.get(0).getInt("uid"));
    }

    @Test
    public void qualityAndStatistics() throws Exception {
        List<JSONObject> audio = call("audioQualityListener", "{}");
        List<JSONObject> stats = call("rtcStatsListener", "{}");
        List<JSONObject> lastmile = call("lastmileQualityListener", "{}");
        List<JSONObject> network = call("networkQualityListener", "{}");
        RtcStats rtcStats = new RtcStats();
        // Only txBytes is set; totalDuration and rxBytes stay 0.
        rtcStats.txBytes = 2048;
        // The handler declares delay and lost as shorts, hence the casts.
        RtcEngine.network().onAudioQuality(5, 2, (short) 40, (short) 3);
        RtcEngine.network().onRtcStats(rtcStats);
        RtcEngine.network().onLastmileQuality(1);
        RtcEngine.network().onNetworkQuality(5, 3, 4);
        assertEquals(40, audio.get(0).getInt("delay"));
        assertEquals(2048, stats.get(0).getInt("txBytes"));
        assertEquals(1, lastmile.get(0).getInt("quality"));
        assertEquals(4, network.get(0).getInt("rxQuality"));
    }

    @Test
    public void connectionEventsLeaveTheLastmileListenerInPlace() throws Exception {
        List<JSONObject> lastmile = call("lastmileQualityListener", "{}");
        List<JSONObject> interrupted = call("connectionInterruptedListener", "{}");
        List<JSONObject> lost = call("connectionLostListener", "{}");
        List<JSONObject> rejoined = call("rejoinChannelListener", "{}");
        IRtcEngineEventHandler network = RtcEngine.network();
        network.onConnectionInterrupted();
        network.onConnectionLost();
        network.onRejoinChannelSuccess("room1", 7, 300);
        // The connection events are fired before this quality report. The lastmile list must hold
        // only this one reply, so those events neither answered nor displaced the lastmile
        // callback.
        network.onLastmileQuality(2);
        assertEquals(1, interrupted.size());
        assertEquals(1, lost.size());
        assertEquals("room1", rejoined.get(0).getString("channel"));
        assertEquals(300, rejoined.get(0).getInt("elapsed"));
        assertEquals(1, lastmile.size());
    }
}
