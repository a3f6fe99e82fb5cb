package com.zennobex.android.gttxcn.uc;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
