/*
 * Collects numeric error-tag codes into one shared static list through chained calls, such as
 * getInstance().addCrashTag().commit(), which yields [0]. Each getInstance call replaces the list,
 * so a chain started from it holds only its own tags.
 */
package com.rendario.galabasesdk.logmanager.data;

import java.util.ArrayList;
import java.util.List;

public class GalaTags {
    public static GalaTags getInstance() {
        if (null == instance) {
            instance = new GalaTags();
        }
        // The list is replaced even when the instance already exists, so tags left over from an
        // earlier chain never leak into the next one.
        errorTags = new ArrayList<>();
        return instance;
    }

    private static GalaTags instance;
    /**
     * The tag codes run from 0 (CRASH) to 6 (CHANGE), and these integers are what ends up in the
     * committed tag list.
     */
    private static final int LOGIN = 1;
    private static final int PAY = 2;
    private static final int GAME = 3;
    private static final int CRASH = 0;
    private static final int OTHER = 4;
    private static final int GUIDE = 5;
    private static final int CHANGE = 6;
    private static List<Integer> errorTags = new ArrayList<>();

    public GalaTags addLoginTag() {
        errorTags.add(LOGIN);
        return instance;
    }

    public GalaTags addPayTag() {
        errorTags.add(PAY);
        return instance;
    }

    public GalaTags addGameTag() {
        errorTags.add(GAME);
        return instance;
    }

    public GalaTags addCrashTag() {
        errorTags.add(CRASH);
        return instance;
    }

    public GalaTags addOtherTag() {
        errorTags.add(OTHER);
        return instance;
    }

    public GalaTags addGuideTag() {
        errorTags.add(GUIDE);
        return instance;
    }

    public GalaTags addChangeTag() {
        errorTags.add(CHANGE);
        return instance;
    }

    /**
     * The static list itself is returned, not a copy, so the next getInstance call replaces it
     * without changing a list already handed out.
     */
    public List<Integer> commit() {
        return errorTags;
    }
}
