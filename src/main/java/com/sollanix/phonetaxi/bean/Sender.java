/*
 * Serializable holder of chat login credentials and a user id. The @Key fields map to same-named
 * JSON fields through the Google HTTP client's parser, and each field has a plain getter and
 * setter.
 */
package com.sollanix.phonetaxi.bean;

import com.google.api.client.util.Key;

import java.io.Serializable;

public class Sender implements Serializable {
    private static final long serialVersionUID = -1809317209058315612L;

    @Key
    private String jabber_id;

    @Key
    private String jabber_password;

    @Key
    private String uid;

    public String getJabber_id() {
        return jabber_id;
    }

    public void setJabber_id(String jabber_id) {
        this.jabber_id = jabber_id;
    }

    public String getJabber_password() {
        return jabber_password;
    }

    public void setJabber_password(String jabber_password) {
        this.jabber_password = jabber_password;
    }


    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }
}
