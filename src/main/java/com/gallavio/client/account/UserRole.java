package com.gallavio.client.account;

import com.gallavio.org.json.me.JSONException;
import com.gallavio.org.json.me.JSONObject;

/**
 * A role of the user, as listed by SAPI profile/role: data.roles[] = [{"name":"noquota"}, ...].
 */
public enum UserRole {

    /** The user has no storage quota. */
    NOQUOTA,

    /** Any role the client does not know. */
    OTHER;

    public static UserRole from(JSONObject role) throws JSONException {
        // Case is ignored and unknown names give OTHER; a role without "name" throws.
        return "noquota".equalsIgnoreCase(role.getString("name")) ? NOQUOTA : OTHER;
    }
}
