package com.ixtafen.ixtafen;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
