/*
 * Turns engine events into JSON replies for the JS callbacks that the module registers. The engine
 * calls an on* method. That method passes the stored context for its event and a flat list of
 * names and values to eventCallBack, which builds one JSONObject and hands it to success with the
 * delete flag. The stored contexts are state shared between the setters and the engine's
 * callbacks, with no locking, so a setter can swap a callback between two events. joinCallBack and
 * leaveCallBack are also public, so they can give the status false reply outside any event.
 */
package com.dorrobex.agoravoice;

import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import io.agora.rtc.IRtcEngineEventHandler;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps one stored JS callback per engine event and answers each event through it. A null
 * callback detaches the event. Join and leave answer once; every other event answers through a
 * callback that stays for the next one.
 */
public class EventListener extends IRtcEngineEventHandler {

    /**
     * Each field holds the context of the last JS call that registered for its event. A later
     * registration replaces an earlier one, and null leaves the event unanswered.
     */
    private UZModuleContext mJoinCallBack;
    private UZModuleContext mLeaveCallBack;
    private UZModuleContext mWarningCallBack;
    private UZModuleContext mErrCallBack;
    private UZModuleContext mAudioQualityCallBack;
    private UZModuleContext mAudioVolumeCallBack;
    private UZModuleContext mUserJoinedCallBack;
    private UZModuleContext mUserOfflineCallBack;
    private UZModuleContext mUserMuteAudioCallBack;
    private UZModuleContext mRtcStatsCallBack;
    private UZModuleContext mUserReJoinedCallBack;
    private UZModuleContext mLastmileQualityCallBack;
    private UZModuleContext mConnectionInterruptedCallBack;
    private UZModuleContext mConnectionLostCallBack;
    private UZModuleContext mNetworkQualityCallBack;

    /**
     * If the join callback is set again before the engine reports, the waiting context is
     * replaced, and the earlier JS call never gets its answer.
     */
    public void setJoinCallBack(UZModuleContext moduleContext) {
        mJoinCallBack = moduleContext;
    }

    public void setLeaveCallBack(UZModuleContext moduleContext) {
        mLeaveCallBack = moduleContext;
    }

    public void setWarningCallBack(UZModuleContext moduleContext) {
        mWarningCallBack = moduleContext;
    }

    public void setErrCallBack(UZModuleContext moduleContext) {
        mErrCallBack = moduleContext;
    }

    public void setAudioQualityCallBack(UZModuleContext moduleContext) {
        mAudioQualityCallBack = moduleContext;
    }

    public void setAudioVolumeCallBack(UZModuleContext moduleContext) {
        mAudioVolumeCallBack = moduleContext;
    }

    public void setUserJoinedCallBack(UZModuleContext moduleContext) {
        mUserJoinedCallBack = moduleContext;
    }

    public void setUserOfflineCallBack(UZModuleContext moduleContext) {
        mUserOfflineCallBack = moduleContext;
    }

    public void setUserMuteAudioCallBack(UZModuleContext moduleContext) {
        mUserMuteAudioCallBack = moduleContext;
    }

    public void setRtcStatsCallBack(UZModuleContext moduleContext) {
        mRtcStatsCallBack = moduleContext;
    }

    public void setUserReJoinedCallBack(UZModuleContext moduleContext) {
        mUserReJoinedCallBack = moduleContext;
    }

    public void setLastmileQualityCallBack(UZModuleContext moduleContext) {
        mLastmileQualityCallBack = moduleContext;
    }

    public void setConnectionInterruptedCallBack(UZModuleContext moduleContext) {
        mConnectionInterruptedCallBack = moduleContext;
    }

    public void setConnectionLostCallBack(UZModuleContext moduleContext) {
        mConnectionLostCallBack = moduleContext;
    }

    public void setNetworkQualityCallBack(UZModuleContext moduleContext) {
        mNetworkQualityCallBack = moduleContext;
    }

    /**
     * Answers the stored join callback once: status true with channel, uid and elapsed for a
     * non-negative errCode, else status false alone.
     */
    public void joinCallBack(int errCode, String channel, int uid, int elapsed) {
        // Any negative errCode counts as failure; for example, -2 gives {status:false} and nothing
        // else. onJoinChannelSuccess passes 0, so it always takes the success branch.
        if (errCode < 0) {
            eventCallBack(mJoinCallBack, true, "status", false);
        } else {
            // delete is true, so the context drops its JS callback after this answer. The field
            // still holds the context, so a second join event for it reaches nothing.
            eventCallBack(mJoinCallBack, true, "status", true,
                    "channel", channel, "uid", uid, "elapsed", elapsed);
        }
    }

    /**
     * Answers the stored leave callback once: status true with the call's stats, else status false
     * alone.
     */
    public void leaveCallBack(RtcStats stats, boolean status) {
        // stats is read only when status is true, so a call with status false may pass null stats.
        if (status) {
            eventCallBack(mLeaveCallBack, true, "status", true, "totalDuration",
                    stats.totalDuration, "txBytes", stats.txBytes, "rxBytes", stats.rxBytes);
        } else {
            eventCallBack(mLeaveCallBack, true, "status", false);
        }
    }

    @Override
    public void onJoinChannelSuccess(String channel, int uid, int elapsed) {
        // A successful join goes through joinCallBack with errCode 0, so both outcomes share one
        // reply shape and the one-shot delete.
        joinCallBack(0, channel, uid, elapsed);
    }

    @Override
    public void onRejoinChannelSuccess(String channel, int uid, int elapsed) {
        // Rejoin has its own callback, separate from the join one, and keeps it for later rejoins.
        eventCallBack(mUserReJoinedCallBack, false,
                "channel", channel, "uid", uid, "elapsed", elapsed);
    }

    @Override
    public void onLeaveChannel(RtcStats stats) {
        leaveCallBack(stats, true);
    }

    @Override
    public void onWarning(int warn) {
        eventCallBack(mWarningCallBack, false, "warn", warn);
    }

    @Override
    public void onError(int err) {
        eventCallBack(mErrCallBack, false, "err", err);
    }

    @Override
    public void onAudioQuality(int uid, int quality, short delay, short lost) {
        eventCallBack(mAudioQualityCallBack, false,
                "uid", uid, "quality", quality, "delay", delay, "lost", lost);
    }

    @Override
    public void onAudioVolumeIndication(AudioVolumeInfo[] speakers, int totalVolume) {
        // Each speaker becomes {uid, volume} in the engine's order, and an empty array gives
        // speakers []. A null array throws NullPointerException in this loop.
        JSONArray list = new JSONArray();
        for (AudioVolumeInfo speaker : speakers) {
            list.put(new JSONObject().put("uid", speaker.uid).put("volume", speaker.volume));
        }
        eventCallBack(mAudioVolumeCallBack, false,
                "speakers", list, "totalVolume", totalVolume);
    }

    @Override
    public void onUserJoined(int uid, int elapsed) {
        eventCallBack(mUserJoinedCallBack, false, "uid", uid, "elapsed", elapsed);
    }

    @Override
    public void onUserOffline(int uid, int reason) {
        eventCallBack(mUserOfflineCallBack, false, "uid", uid, "reason", reason);
    }

    @Override
    public void onUserMuteAudio(int uid, boolean muted) {
        eventCallBack(mUserMuteAudioCallBack, false, "uid", uid, "muted", muted);
    }

    @Override
    public void onRtcStats(RtcStats stats) {
        eventCallBack(mRtcStatsCallBack, false, "totalDuration", stats.totalDuration,
                "txBytes", stats.txBytes, "rxBytes", stats.rxBytes);
    }

    @Override
    public void onLastmileQuality(int quality) {
        eventCallBack(mLastmileQualityCallBack, false, "quality", quality);
    }

    @Override
    public void onConnectionInterrupted() {
        // With no names and values, the callback receives an empty object {}.
        eventCallBack(mConnectionInterruptedCallBack, false);
    }

    @Override
    public void onConnectionLost() {
        eventCallBack(mConnectionLostCallBack, false);
    }

    @Override
    public void onNetworkQuality(int uid, int txQuality, int rxQuality) {
        eventCallBack(mNetworkQualityCallBack, false,
                "uid", uid, "txQuality", txQuality, "rxQuality", rxQuality);
    }

    /**
     * Sends the names and values, given in turn, to the stored callback when there is one. With
     * delete true the callback answers once; with false it stays for the next event.
     */
    private void eventCallBack(UZModuleContext moduleContext, boolean delete,
                               Object... namesAndValues) {
        // With no stored context, the event is dropped without a reply; a setter given null
        // detaches an event this way.
        if (moduleContext == null) {
            return;
        }
        JSONObject ret = new JSONObject();
        try {
            // Names sit at even positions and each value follows its name; for example, ("uid", 5,
            // "muted", true) gives {uid:5, muted:true}. The arguments must come in pairs, or the
            // last name indexes past the end.
            for (int i = 0; i < namesAndValues.length; i += 2) {
                // JSONObject.put with a null value removes the key, so a null channel leaves
                // channel out of the reply instead of sending null.
                ret.put((String) namesAndValues[i], namesAndValues[i + 1]);
            }
            // success runs only after the whole object is built. A JSONException therefore leaves
            // the callback unanswered and, for join and leave, still attached.
            moduleContext.success(ret, delete);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
