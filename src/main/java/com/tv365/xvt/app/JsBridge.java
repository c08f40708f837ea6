package com.tv365.xvt.app;

/**
 * The object the TV page reaches as window.TV365App. Nothing in the app calls into it, and the
 * page asks it for nothing that MainActivityTV holds, so it exposes no method yet.
 */
public final class JsBridge {
    public final MainActivityTV activity;

    public JsBridge(MainActivityTV activity) {
        this.activity = activity;
    }
}
