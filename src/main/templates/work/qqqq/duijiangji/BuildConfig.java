package work.qqqq.duijiangji;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "work.qqqq.duijiangji";
    public static final String BUILD_TYPE = "release";
    public static final int VERSION_CODE = 41;
    public static final String VERSION_NAME = "1.0.40";
    public static final String WS_URL = "${ws.url}";
    public static final String SERVER_BASE_URL = "${server.base.url}";
}
