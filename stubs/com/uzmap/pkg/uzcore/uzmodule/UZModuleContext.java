/*
 * Stand-in for the APICloud app engine's UZModuleContext (the host program's module SDK, which no
 * registry serves): one JS call's params and its JS callback.
 */
package com.uzmap.pkg.uzcore.uzmodule;

import org.json.JSONObject;

import java.util.function.Consumer;

public class UZModuleContext {

    private final JSONObject mParams;
    private Consumer<JSONObject> mCallBack;

    public UZModuleContext(JSONObject params, Consumer<JSONObject> callBack) {
        mParams = params;
        mCallBack = callBack;
    }

    /** Answers null for an absent key. */
    public String optString(String name) {
        return mParams.isNull(name) ? null : mParams.optString(name);
    }

    public String optString(String name, String fallback) {
        return mParams.optString(name, fallback);
    }

    public int optInt(String name) {
        return mParams.optInt(name);
    }

    public int optInt(String name, int fallback) {
        return mParams.optInt(name, fallback);
    }

    public boolean optBoolean(String name, boolean fallback) {
        return mParams.optBoolean(name, fallback);
    }

    /** Hands ret to the JS callback; once delete is true the callback is dropped. */
    public void success(JSONObject ret, boolean delete) {
        if (mCallBack != null) {
            mCallBack.accept(ret);
        }
        if (delete) {
            mCallBack = null;
        }
    }
}
