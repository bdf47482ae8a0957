package com.talvirio.mijian;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
