package cc.pelvavio.lovemaker;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
