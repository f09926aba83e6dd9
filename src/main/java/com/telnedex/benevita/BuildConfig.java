package com.telnedex.benevita;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
