/*
 * Billing request. Callers reset, add the query with addParam, then call send, which runs request
 * on a new thread. The UI polls answered and then reads paid and getMessage. request sets message
 * and paid before answered, so a poller that sees answered true sees the finished result.
 */
package engine.core.ui;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * 计费请求：把参数发给系统属性 billing.url 所指的计费服务，读回是否已付费和给玩家的话。
 * 回答的第一行为 paid 或 unpaid，其余为消息；没有回答或出错都算未付费。
 */
public final class HttpClient {
    /**
     * Query string under construction; reset replaces it.
     */
    private static StringBuffer params = new StringBuffer();
    /**
     * Message shown until a request finishes; request then replaces it.
     */
    private static String message = "试玩已结束，激活完整版后可继续挑战。";
    /** 本次请求已有结果 */
    public static volatile boolean answered;
    /** 结果为已付费 */
    public static volatile boolean paid;

    public static String getMessage() {
        return message;
    }

    public static void reset() {
        params = new StringBuffer();
        answered = false;
        paid = false;
    }

    public static void addParam(String key, String value) {
        // The first parameter starts with '?' and later ones with '&'. For example, adding a=1
        // then b=2 gives ?a=1&b=2. Keys and values are appended exactly as given.
        params.append(params.length() == 0 ? '?' : '&').append(key).append('=').append(value);
    }

    /** 在另一线程中发出请求 */
    public static void send() {
        // Snapshot of the query, so later addParam calls do not change this request.
        final String query = params.toString();
        new Thread(new Runnable() {
            public void run() {
                request(query);
            }
        }).start();
    }

    static void request(String query) {
        // Without the billing.url property, the request fails locally with its own message and no
        // network call.
        String url = System.getProperty("billing.url");
        boolean ok = false;
        String text = "未设置计费服务地址，激活失败。";
        if (url != null) {
            HttpConnection c = null;
            try {
                // Opened for reading with timeout exceptions enabled. A status other than 200
                // throws into the failure branch.
                c = (HttpConnection) Connector.open(url + query, Connector.READ, true);
                if (c.getResponseCode() != HttpConnection.HTTP_OK) {
                    throw new Exception("HTTP " + c.getResponseCode());
                }
                InputStream in = c.openInputStream();
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buf = new byte[256];
                for (int n; (n = in.read(buf)) > 0;) {
                    out.write(buf, 0, n);
                }
                in.close();
                String s = new String(out.toByteArray(), "UTF-8");
                int nl = s.indexOf('\n');
                // Only a first line that reads exactly paid after trimming counts as paid. unpaid
                // or any other text does not.
                ok = (nl < 0 ? s : s.substring(0, nl)).trim().equals("paid");
                // A reply of one line leaves the message empty.
                text = nl < 0 ? "" : s.substring(nl + 1).trim();
            } catch (Exception e) {
                text = "网络连接失败，激活未完成。";
            } finally {
                try {
                    if (c != null) {
                        c.close();
                    }
                } catch (Exception e) {
                }
            }
        }
        message = text;
        paid = ok;
        answered = true;
    }
}
