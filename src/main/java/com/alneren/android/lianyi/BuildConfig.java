package com.alneren.android.lianyi;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
