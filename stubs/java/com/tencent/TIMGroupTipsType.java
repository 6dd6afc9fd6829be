/*
 * Stand-in for Tencent IM's TIMGroupTipsType (local, in-process).
 */
package com.tencent;

public enum TIMGroupTipsType {
    Join,
    Quit
}
