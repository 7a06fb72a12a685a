/*
 * Supplies a server-issued sticker token and checks three sources in order: the static field, the
 * token saved in SharedPreferences, and a network request. The saved token is reused only when the
 * comma-joined list of Google account names matches the list saved with it. Otherwise the saved
 * token is dropped, the new list is stored, and a token is requested with those names and the
 * device's ANDROID_ID. Cached tokens reach TokenCallback directly within the call, fetched ones
 * from the request callback, and a successful reply is kept both in memory and in preferences.
 */
package com.elvaren.android.server;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.support.annotation.Nullable;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;
import com.elvaren.android.server.manager.NetworkRequester;
import com.elvaren.base.helper.log.Logger;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class StickerTokenManager {

    /**
     * Public and static, so all callers share one cached value; requestToken fills it, and resets
     * it to null when the saved token is stale or a reply can't be used.
     */
    public static String token = null;

    @Nullable
    public static String getToken() {
        return token;
    }

    /**
     * A null context returns at once and the callback is never called; prefs must not be null,
     * because edit is called on it.
     */
    public static void requestToken(Context context, SharedPreferences prefs, final TokenCallback callback) {
        if (context == null) {
            return;
        }

        if (token != null && !token.isEmpty()) {
            if (callback != null) {
                callback.onToken(token);
            }
        } else {
            final SharedPreferences.Editor editor = prefs.edit();
            // The in-memory token is replaced with the saved one before the check below; the else
            // branch resets it to null.
            token = prefs.getString("stickerToken", null);
            String previousEmails = prefs.getString("emailList", "");
            // The lists are compared as exact strings, so the same accounts in a different order
            // count as a change.
            String accounts = getGoogleAccounts(context);
            // The stored token is reused only while the account list is unchanged
            if (token != null && !token.isEmpty() && previousEmails.equals(accounts)) {
                if (callback != null) {
                    callback.onToken(token);
                }
            } else {
                token = null;
                if (editor != null) {
                    editor.remove("stickerToken");
                    // The new account list is saved and the stale token removed before the
                    // request, so after a failed request the next call finds no saved token and
                    // asks the server again.
                    editor.putString("emailList", accounts);
                    editor.apply();
                }

                // With no Google account, no request is made and the callback only gets an error.
                if (accounts.isEmpty()) {
                    if (callback != null) {
                        callback.onError("token need new - not exist email");
                    }
                    Logger.e("Sticker token need new - not exist email");
                } else {
                    Logger.e("Sticker token need new with email / " + accounts);
                    String deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
                    AQuery aq = new AQuery(context);
                    NetworkRequester requester = new NetworkRequester(aq);

                    Map<String, Object> params = new HashMap<>();
                    params.put("emails", accounts);
                    params.put("device_id", deviceId);

                    requester.requestString(ServerConfig.url("https://shop-server.example/shop/my-token"), params, new NetworkRequester.StringCallback() {
                        @Override
                        public void onSuccess(String url, String res) {
                            try {
                                JSONObject jObj = new JSONObject(res);
                                // A reply without "success" or "token", or one that isn't JSON,
                                // throws and is reported through the catch below.
                                if (jObj.getBoolean("success")) {
                                    token = jObj.getString("token");
                                    // The callback is told before the token is written to
                                    // preferences.
                                    if (callback != null) {
                                        callback.onToken(token);
                                    }
                                    if (editor != null) {
                                        editor.putString("stickerToken", token);
                                        editor.apply();
                                    }
                                } else {
                                    if (callback != null) {
                                        callback.onError("server response failed\n" + res);
                                    }
                                }
                            } catch (Exception e) {
                                // An exception thrown by onToken is caught here too, so in that
                                // case the token is cleared and onError follows onToken.
                                token = null;
                                e.printStackTrace();
                                if (callback != null) {
                                    callback.onError(e.getMessage());
                                }
                            }
                        }

                        @Override
                        public void onFailure(String url, @Nullable AjaxStatus status) {
                            if (callback != null) {
                                // The status code is added on a new line only when a status object
                                // is given.
                                callback.onError("server request failed" + (status != null ? "\n" + status.getCode() : ""));
                            }
                        }
                    });
                }
            }
        }
    }

    public static String getGoogleAccounts(Context context) {
        String email = "";
        try {
            AccountManager manager = AccountManager.get(context);
            Account[] accounts = manager.getAccounts();

            for (int i = 0; i < accounts.length; i++) {
                Account account = accounts[i];
                Logger.d("message", "Account - name: " + account.name + ", type :" + account.type);

                // @gmail.com만 처리항목에 넣음.
                if (account.type.equals("com.google")) {
                    // A comma goes only between names, so the result never starts or ends with
                    // one.
                    if (!email.isEmpty()) {
                        email += ",";
                    }
                    email += account.name;
                }

            }
        } catch (Exception e) {
            Logger.e("fail exception : " + e.getLocalizedMessage());
            email = "";
        }
        return email;
    }
}
