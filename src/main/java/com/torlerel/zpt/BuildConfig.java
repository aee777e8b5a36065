package com.torlerel.zpt;

public final class BuildConfig {
    public static final boolean DEBUG = false;
}
