/*
 * Stand-in for the APICloud app engine's UZWebView (the host program's module SDK, which no
 * registry serves): the page a module belongs to. Here it only knows the folder that the app's
 * fs:// paths live in.
 */
package com.uzmap.pkg.uzcore;

import java.io.File;

public class UZWebView {

    private final File mFolder;

    public UZWebView(File folder) {
        mFolder = folder;
    }

    public File getFolder() {
        return mFolder;
    }
}
