/*
 * Extends HttpResult with a user jid and that user's star count, as an int.
 */
package com.lorvelix.edu.models;

import com.lorvelix.edu.network.result.HttpResult;
import com.google.gson.annotations.SerializedName;

public class StarInfo extends HttpResult {


    /**
     * jid : student@chat.example
     * star : 1
     */

    @SerializedName("jid")
    public String jid;

    @SerializedName("star")
    public int star;

}
