package com.caltarel.thmj;

public final class BuildConfig {
    public static final boolean DEBUG = false;
}
