package engine.core.ui;

/**
 * 计费请求
 */
public final class HttpClient {
    private static StringBuffer params = new StringBuffer();
    private static String message = "";

    public static String getMessage() {
        return message;
    }

    public static void reset() {
        params = new StringBuffer();
    }

    public static void addParam(String key, String value) {
        params.append(params.length() == 0 ? "" : "&").append(key).append('=').append(value);
    }

    public static void send() {
    }
}
