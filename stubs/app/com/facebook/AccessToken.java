// Stand-in for Facebook SDK's AccessToken: holds the token the stand-in login handed out, no Facebook here.
package com.facebook;

public class AccessToken {
    private static AccessToken current;
    private final String token;

    public AccessToken(String token) { this.token = token; }

    public String getToken() { return token; }

    public static AccessToken getCurrentAccessToken() { return current; }

    public static void setCurrentAccessToken(AccessToken accessToken) { current = accessToken; }
}
