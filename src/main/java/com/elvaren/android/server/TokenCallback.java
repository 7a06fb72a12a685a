/*
 * Receives either the token or an error message from a token request.
 */
package com.elvaren.android.server;

public interface TokenCallback {
    void onToken(String token);
    void onError(String errorMsg);
}
