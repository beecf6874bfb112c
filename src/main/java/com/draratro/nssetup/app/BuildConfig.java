package com.draratro.nssetup.app;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
