package uk.co.zalnovik.backgammonfree;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
