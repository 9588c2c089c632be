/*
 * Stand-in for the account server (a sign-in service that can't be had here): an HTTP server on
 * 127.0.0.1 that keeps accounts and verification codes in memory. Tests start it in-process; by hand:
 *   mvn -q test-compile exec:java -Dexec.classpathScope=test -Dexec.mainClass=com.oblalio.stub.StubAccountServer
 */
package com.oblalio.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

public class StubAccountServer {
    private final Map<String, String> passwords = new HashMap<>();
    private final Map<String, String> codes = new HashMap<>(); // "phone/purpose" -> code
    private final Random random = new SecureRandom();
    private final JSONObject privacy;
    private final HttpServer server;

    /** privacy: {"checked": bool, "list": [{"text", "url"}]}, or null for none. */
    public StubAccountServer(int port, JSONObject privacy) throws IOException {
        this.privacy = privacy;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static void main(String[] args) throws IOException { // on the port that union_server_url names
        new StubAccountServer(18089, null);
    }

    public void stop() {
        server.stop(0);
    }

    /** The SMS inbox: the last code sent to this phone for this purpose. */
    public synchronized String sms(String phone, String purpose) {
        return codes.get(phone + "/" + purpose);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String reply = "{\"code\":1,\"msg\":\"请求参数错误\"}";
        try {
            byte[] in = exchange.getRequestBody().readAllBytes();
            reply = answer(exchange.getRequestURI().getPath(), new JSONObject(new String(in, StandardCharsets.UTF_8))).toString();
        } catch (JSONException ignored) {
        }
        byte[] out = reply.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, out.length);
        exchange.getResponseBody().write(out);
        exchange.close();
    }

    private static JSONObject reply(String refused, JSONObject data) throws JSONException {
        return new JSONObject().put("code", refused == null ? 0 : 1).put("msg", refused).put("data", data);
    }

    private synchronized JSONObject answer(String path, JSONObject in) throws JSONException {
        switch (path) {
            case "/register/info":
                String account;
                do {
                    account = "u" + (100000 + random.nextInt(900000));
                } while (passwords.containsKey(account));
                return reply(null, new JSONObject().put("account", account).put("password", UUID.randomUUID().toString().substring(0, 8)));
            case "/register":
                if (passwords.containsKey(in.getString("account"))) {
                    return reply("该账号已被注册", null);
                }
                passwords.put(in.getString("account"), in.getString("password"));
                return reply(null, null);
            case "/verify-code":
                String code = String.format("%06d", random.nextInt(1000000));
                codes.put(in.getString("phone") + "/" + in.getString("purpose"), code);
                System.out.println("SMS to " + in.getString("phone") + ": " + code);
                return reply(null, null);
            case "/login":
                boolean byPhone = in.has("phone");
                String user = in.getString(byPhone ? "phone" : "account");
                if (byPhone ? !in.getString("code").equals(codes.get(user + "/user_login"))
                        : !in.getString("password").equals(passwords.get(user))) {
                    return reply(byPhone ? "验证码错误" : "账号或密码错误", null);
                }
                return reply(null, new JSONObject().put("userId", user).put("token", UUID.randomUUID().toString()));
            case "/privacy":
                return reply(null, privacy);
            default:
                return reply("未知接口", null);
        }
    }
}
