package app.welberia.client;

public final class BuildConfig {
    public static final String APPLICATION_ID = "app.welberia.vpn";
    public static final String BUILD_TYPE = "release";
    public static final String CONTROL_BASE_URL = "https://api.control-service.example";
    public static final boolean DEBUG = false;
    public static final String FLAVOR = "user";
    public static final boolean IS_ADMIN_APP = false;
    public static final boolean REGISTRATION_TRIAL_DEVELOPMENT = false;
    public static final int VERSION_CODE = 14;
    public static final String VERSION_NAME = "0.3.13-preview";
    public static final boolean VISUAL_REVIEW = false;
    public static final boolean VLOOK_DEVELOPMENT = false;
}
