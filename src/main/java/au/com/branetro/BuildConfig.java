package au.com.branetro;

public final class BuildConfig {
    public static final Boolean IS_FZONE_APK = Boolean.FALSE;
}
