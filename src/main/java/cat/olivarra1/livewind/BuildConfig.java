package cat.olivarra1.livewind;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
