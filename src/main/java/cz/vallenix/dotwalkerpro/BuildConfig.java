package cz.vallenix.dotwalkerpro;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
