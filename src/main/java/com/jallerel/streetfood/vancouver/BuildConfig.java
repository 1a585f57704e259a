package com.jallerel.streetfood.vancouver;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
