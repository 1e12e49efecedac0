package org.taltatro.starodyssey;

public final class BuildConfig {
    public static final boolean DEBUG = true;
}
