package com.pritario.h5game.sdk;

/**
 * The signed-in user: id and token from the last login, cleared on logout or quit.
 */
public class UserInfo {
    private String userId;
    private String token;

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public void clear() {
        userId = null;
        token = null;
    }
}
