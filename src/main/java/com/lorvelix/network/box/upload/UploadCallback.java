/*
 * Receives an upload's final result: the uploaded file's URL or an error message.
 */
package com.lorvelix.network.box.upload;

public interface UploadCallback {

    void onUploadComplete(String url);

    void onUploadErro(String erroMsg);
}
