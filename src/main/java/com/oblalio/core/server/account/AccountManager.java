/*
 * Client for the account server. Each public method names a path, the JSON fields to POST and,
 * when the reply's data matters, a Parser that turns the data object into a result; request does
 * the rest on a new thread per call. A reply must be a JSON object with code (0 means success),
 * msg for a refusal and an optional data object. Every failure, whether a refusal or an error,
 * ends in exactly one onFailure with a message string. All callbacks run off the main thread, so
 * UI work in them must be posted.
 */
package com.oblalio.core.server.account;

import android.content.Context;

import com.oblalio.core.UnionSDK;
import com.oblalio.core.common.bean.Privacy;
import com.oblalio.core.common.bean.UserInfo;
import com.oblalio.core.common.bean.UserPrivacyConfig;
import com.oblalio.core.interfaces.UnionCallBack;
import com.oblalio.core.server.login.LoginResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

/**
 * 账号服务器接口。请求在工作线程执行，回调也在该工作线程
 */
public class AccountManager {

    /**
     * Turns the reply's data object into a result. data is null when the reply has none, and a
     * JSONException becomes the fixed network failure message.
     */
    private interface Parser<T> {
        T parse(JSONObject data) throws JSONException;
    }

    public void getRegisterInfo(UnionCallBack<UserInfo> callBack) {
        // Reads a suggested account and password from the reply's data; the request body is empty.
        request("/register/info", new Parser<UserInfo>() {
            @Override
            public UserInfo parse(JSONObject data) throws JSONException {
                UserInfo userInfo = new UserInfo();
                userInfo.setUserAccount(data.getString("account"));
                userInfo.setPassword(data.getString("password"));
                return userInfo;
            }
        }, callBack);
    }

    public void register(UserInfo userInfo, UnionCallBack<Void> callBack) {
        // No parser is given, so success reports null and only the reply code matters.
        request("/register", null, callBack, "account", userInfo.getUserAccount(), "password", userInfo.getPassword());
    }

    /**
     * 请求发送验证码，purpose 为用途，如 user_login
     */
    public void requestVerifyCode(String phone, String purpose, UnionCallBack<Void> callBack) {
        request("/verify-code", null, callBack, "phone", phone, "purpose", purpose);
    }

    /**
     * 有手机号时用手机号和验证码登录，否则用账号和密码登录
     */
    public void login(Context context, UserInfo userInfo, int loginType, UnionCallBack<LoginResponse> callBack) {
        Parser<LoginResponse> parser = new Parser<LoginResponse>() {
            @Override
            public LoginResponse parse(JSONObject data) throws JSONException {
                return new LoginResponse(data.getString("userId"), data.getString("token"));
            }
        };
        // Only null selects account login: an empty telNum still takes the phone route and sends
        // phone and code.
        if (userInfo.getTelNum() != null) {
            // loginType is sent unchanged as the JSON number type.
            request("/login", parser, callBack, "type", loginType, "phone", userInfo.getTelNum(), "code", userInfo.getVerifyCode());
        } else {
            request("/login", parser, callBack, "type", loginType, "account", userInfo.getUserAccount(), "password", userInfo.getPassword());
        }
    }

    /**
     * 获取隐私协议配置，服务器没有配置时结果为 null
     */
    public void getPrivacyConfig(UnionCallBack<UserPrivacyConfig> callBack) {
        request("/privacy", new Parser<UserPrivacyConfig>() {
            @Override
            public UserPrivacyConfig parse(JSONObject data) throws JSONException {
                // optJSONObject gives null when there is no data object, and that null reaches
                // onSuccess rather than onFailure.
                if (data == null) {
                    return null;
                }
                JSONArray list = data.getJSONArray("list");
                List<Privacy> privacyList = new ArrayList<>();
                for (int i = 0; i < list.length(); i++) {
                    // Every entry needs both text and url; a missing key fails the whole config
                    // with the network message.
                    privacyList.add(new Privacy(list.getJSONObject(i).getString("text"), list.getJSONObject(i).getString("url")));
                }
                return new UserPrivacyConfig(data.getBoolean("checked"), privacyList);
            }
        }, callBack);
    }

    /**
     * 把 params（键值交替）以 JSON POST 给服务器：code 为 0 时回调 data 的解析结果，否则回调服务器给出的原因
     */
    private <T> void request(final String path, final Parser<T> parser, final UnionCallBack<T> callBack, final Object... params) {
        // Each call starts its own thread, and the callback runs on that thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                T result = null;
                String failure;
                try {
                    JSONObject body = new JSONObject();
                    // params alternate key and value, so ("phone", p, "purpose", "user_login")
                    // gives {"phone":p,"purpose":"user_login"}. An odd count throws on the last
                    // key and a non-String key fails the cast; both end in the network message.
                    for (int i = 0; i < params.length; i += 2) {
                        body.put((String) params[i], params[i + 1]);
                    }
                    // serverUrl is read at call time, so init must have set it. The path is
                    // appended as is, so a serverUrl that ends in a slash produces a double slash.
                    HttpURLConnection conn = (HttpURLConnection) new URL(UnionSDK.getInstance().serverUrl + path).openConnection();
                    // 10 s to connect and 10 s per read; a timeout throws and is reported as the
                    // network message.
                    conn.setConnectTimeout(10000);
                    conn.setReadTimeout(10000);
                    // Enabling output makes HttpURLConnection send a POST carrying the JSON body.
                    conn.setDoOutput(true);
                    conn.getOutputStream().write(body.toString().getBytes("UTF-8"));
                    // The \A delimiter makes next() return the whole stream as one token, and an
                    // empty body throws NoSuchElementException, which is caught below.
                    // getInputStream throws for HTTP status 400 and above, so such replies are
                    // never parsed.
                    JSONObject json = new JSONObject(new Scanner(conn.getInputStream(), "UTF-8").useDelimiter("\\A").next());
                    // A nonzero code without msg throws here, so it also ends as the network
                    // message.
                    failure = json.getInt("code") != 0 ? json.getString("msg") : null;
                    if (failure == null && parser != null) {
                        // The parser runs only on code 0; with no parser, success carries null.
                        result = parser.parse(json.optJSONObject("data"));
                    }
                } catch (Exception e) { //网络或数据出错
                    // Refusals keep the server's msg; anything thrown, parser errors included,
                    // becomes this single fixed message.
                    failure = "网络连接失败，请稍后重试～";
                }
                // 回调在 try 之外，只回调一次
                if (failure != null) {
                    callBack.onFailure(failure);
                } else {
                    callBack.onSuccess(result);
                }
            }
        }).start();
    }
}
