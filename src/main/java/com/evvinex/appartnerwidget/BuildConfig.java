package com.evvinex.appartnerwidget;

public final class BuildConfig {
    public final static boolean DEBUG = Boolean.parseBoolean("false");
}
