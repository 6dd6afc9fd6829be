/*
 * Extends HttpResult with the user's star record, a StarInfo found under the account key.
 */
package com.lorvelix.edu.models;

import com.lorvelix.edu.network.result.HttpResult;
import com.google.gson.annotations.SerializedName;

public class StarInfoResult extends HttpResult {

    /**
     * result : 00000000
     * account : {"jid":"student@chat.example","star":0}
     */

    @SerializedName("account")
    public StarInfo account;
}
