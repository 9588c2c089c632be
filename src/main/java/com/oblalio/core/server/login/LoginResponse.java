/*
 * Immutable result of a successful login: the user id and token that AccountManager.login reads
 * from the reply's data.
 */
package com.oblalio.core.server.login;

public class LoginResponse {
    private final String userId;
    private final String token;

    public LoginResponse(String userId, String token) {
        this.userId = userId;
        this.token = token;
    }

    public String getUserId() {
        return userId;
    }

    public String getToken() {
        return token;
    }
}
