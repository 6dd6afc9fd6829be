/*
 * Holds one app version record; the snake_case field names are the data keys themselves, so
 * renaming a field changes its key.
 */
package com.lorvelix.edu.models;

public class AppInfo{
    public String app_id;
    public String device_type;
    public String app_version;
    public String ver_id;
    public int is_upgrade;
    public int user_notice;
    public int force_upgrade;
    public String description;
    public String download_url;
    public String h5_download_url;
    public int status;
    public int gift_mode;
}
