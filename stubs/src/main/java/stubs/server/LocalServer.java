/*
 * Stand-in for the servers that the apps talk to: WeChat's web API (/sns/oauth2/access_token and
 * /sns/userinfo, for the users that a test registers by code), the game's order server and the
 * avatar host (bodies that a test registers under a path). JDK's HTTP server on 127.0.0.1.
 */
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class LocalServer {
    private final HttpServer server;
    private final Map<String, byte[]> bodies = new ConcurrentHashMap<>();
    private final Map<String, JSONObject> usersByCode = new ConcurrentHashMap<>();
    private final Map<String, JSONObject> usersByToken = new ConcurrentHashMap<>();

    public LocalServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    public void put(String path, byte[] body) {
        bodies.put(path, body);
    }

    /** A WeChat user that signs in with this authorization code. */
    public void addUser(String code, String openid, String nickname, int sex, String headimgurl) throws JSONException {
        usersByCode.put(code, new JSONObject().put("openid", openid).put("nickname", nickname)
                .put("sex", sex).put("headimgurl", headimgurl));
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = new HashMap<>();
        String rawQuery = exchange.getRequestURI().getRawQuery();
        for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
            String[] kv = pair.split("=", 2);
            query.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
        }
        byte[] body;
        int status = 200;
        try {
            if (path.equals("/sns/oauth2/access_token")) {
                body = accessToken(query).toString().getBytes(StandardCharsets.UTF_8);
            } else if (path.equals("/sns/userinfo")) {
                body = userInfo(query).toString().getBytes(StandardCharsets.UTF_8);
            } else {
                body = bodies.get(path);
                if (body == null) {
                    status = 404;
                    body = new byte[0];
                }
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private JSONObject accessToken(Map<String, String> query) throws JSONException {
        String code = query.get("code");
        JSONObject user = code == null ? null : usersByCode.remove(code);
        if (user == null || query.get("appid") == null || query.get("secret") == null
                || !"authorization_code".equals(query.get("grant_type"))) {
            // Only the presence of appid and secret is checked, whereas WeChat rejects a wrong
            // pair.
            return new JSONObject().put("errcode", 40029).put("errmsg", "invalid code");
        }
        String token = UUID.randomUUID().toString();
        usersByToken.put(token, user);
        // Tokens stored here never expire, though the answer gives expires_in 7200 as WeChat's
        // does.
        return new JSONObject().put("access_token", token).put("expires_in", 7200)
                .put("refresh_token", UUID.randomUUID().toString()).put("openid", user.getString("openid"))
                .put("scope", "snsapi_userinfo");
    }

    private JSONObject userInfo(Map<String, String> query) throws JSONException {
        String token = query.get("access_token");
        JSONObject user = token == null ? null : usersByToken.get(token);
        if (user == null || !user.getString("openid").equals(query.get("openid"))) {
            return new JSONObject().put("errcode", 40014).put("errmsg", "invalid access_token");
        }
        return user;
    }
}
