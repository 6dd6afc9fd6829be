/*
 * A reply carrying configuration parsed from config_data beside the HttpResult status fields.
 */
package com.lorvelix.edu.network.result;

import com.lorvelix.edu.models.ConfigData;
import com.google.gson.annotations.SerializedName;

public class SettingResult extends HttpResult {
    @SerializedName("config_data")
    public ConfigData configData;
}
