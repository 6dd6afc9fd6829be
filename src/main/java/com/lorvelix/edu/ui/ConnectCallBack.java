/*
 * Callback interface whose two methods each receive the affected server URL.
 */
package com.lorvelix.edu.ui;

public interface ConnectCallBack {
    public void onConnect(String serverUrl);

    public void onDisConnect(String serverUrl);
}
