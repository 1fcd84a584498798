package ru.bradatro.app;

public final class BuildConfig {

    public static final String VERSION_NAME = "1.1.9-test";

    public static final int VERSION_CODE = 89;

    /** Base URL of the backend. */
    public static final String BASE_URL = "https://203.0.113.10";

    public static final String FLAVOR = "dev";

    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "ru.bradatro.app.test";
    public static final String BUILD_TYPE = "release";

    /**
     * Доверять самоподписанным сертам.
     */
    public static final boolean TRUST_SELF_SIGNED = true;
}
