/*
 * Stand-in for Tencent IM's TIMElem: base of the elements a TIMMessage holds (local, in-process).
 */
package com.tencent;

public class TIMElem {
}
