/*
 * Stand-in for Tencent IM's TIMMessagePriority (local, in-process).
 */
package com.tencent;

public enum TIMMessagePriority {
    High,
    Normal,
    Low
}
