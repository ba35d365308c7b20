package dorrevel.com;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
