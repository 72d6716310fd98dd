package com.dalvolio;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
