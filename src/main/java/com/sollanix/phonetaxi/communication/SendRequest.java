/*
 * Builds the query string for a server request from the stored user id, the device language, a
 * request type and optional extra parameters, and can carry an arbitrary object alongside it.
 */
package com.sollanix.phonetaxi.communication;

import android.app.Activity;

import com.sollanix.phonetaxi.TaxiDriverApplication;

import java.util.Locale;

public class SendRequest {

    private String queryString;
    private Object obj;

    /**
     * Example: user id 42, language "en", type "logout" and params "a=1" give
     * "userid=42&language=en&type=logout&a=1"; null params add nothing. The activity's application
     * must be a TaxiDriverApplication, or the cast throws ClassCastException.
     */
    public SendRequest(Activity activity, String type, String params) {
        StringBuilder builder = new StringBuilder();
        builder.append("userid").append("=").append(((TaxiDriverApplication) activity.getApplication()).getStoredUserId()).append("&language").append("=")
                .append(Locale.getDefault().getLanguage()).append("&type").append("=").append(type);
        builder.append(params == null ? "" : "&" + params);
        this.queryString = builder.toString();
    }

    /**
     * Builds the same query string and also keeps an attached object, which getObj returns as
     * stored.
     */
    public SendRequest(Activity activity, String type, String params,
                       Object obj) {
        this(activity, type, params);
        this.obj = obj;
    }

    public String getQueryString() {
        return queryString;
    }

    public Object getObj() {
        return obj;
    }

}
