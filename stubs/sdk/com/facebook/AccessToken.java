// Stand-in for the Facebook SDK's access token, which cannot be had here: nobody is signed in
// to Facebook here, so there is never a current token.
package com.facebook;

public class AccessToken {
    private final String token;

    public AccessToken(String token) {
        this.token = token;
    }

    public static AccessToken getCurrentAccessToken() {
        return null;
    }

    public String getToken() {
        return token;
    }
}
