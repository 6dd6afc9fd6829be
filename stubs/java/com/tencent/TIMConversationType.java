/*
 * Stand-in for Tencent IM's TIMConversationType (local, in-process).
 */
package com.tencent;

public enum TIMConversationType {
    C2C,
    Group
}
