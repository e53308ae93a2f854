package com.garvavia.gamebershipapp;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
