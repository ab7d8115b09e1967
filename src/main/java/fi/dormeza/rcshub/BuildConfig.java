package fi.dormeza.rcshub;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
