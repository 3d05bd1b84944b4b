package com.rallevel.pcmj;

public final class BuildConfig {
    public static final boolean DEBUG = false;
}
