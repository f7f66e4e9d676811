package com.peldevo.shield;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
