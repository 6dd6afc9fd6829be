/*
 * Stand-in for Tencent IM's TIMCustomElem: a message element of raw bytes (local, in-process).
 */
package com.tencent;

public class TIMCustomElem extends TIMElem {

    private byte[] data;

    public void setData(byte[] data) {
        this.data = data;
    }

    public byte[] getData() {
        return data;
    }
}
