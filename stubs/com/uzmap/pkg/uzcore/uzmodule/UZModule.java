/*
 * Stand-in for the APICloud app engine's UZModule (the host program's module SDK, which no
 * registry serves): the base class of a module, with only the members modules call.
 */
package com.uzmap.pkg.uzcore.uzmodule;

import com.uzmap.pkg.uzcore.UZWebView;

import java.io.File;

public class UZModule {

    /** The host's context, handed on to engines; there is no Android here, so the page stands in. */
    protected Object mContext;

    private final UZWebView mWebView;

    public UZModule(UZWebView webView) {
        mWebView = webView;
        mContext = webView;
    }

    /** fs://a/b becomes that path under the page's folder; any other path stays as it is. */
    public String makeRealPath(String path) {
        if (path.startsWith("fs://")) {
            return new File(mWebView.getFolder(), path.substring("fs://".length())).getPath();
        }
        return path;
    }
}
