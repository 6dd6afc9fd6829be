/*
 * A login-check reply: the HttpResult status fields plus the account list read from
 * mobile_account_list.
 */
package com.lorvelix.edu.network.result;

import com.lorvelix.edu.models.MobileAccount;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class CheckLoginResult extends HttpResult{

    @SerializedName("mobile_account_list")
    public List<MobileAccount> accounts;
}
