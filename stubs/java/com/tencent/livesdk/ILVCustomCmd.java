/*
 * Stand-in for Tencent livesdk's ILVCustomCmd: a custom command (cmd + param) to a group or to one
 * member (local, in-process).
 */
package com.tencent.livesdk;

import com.tencent.TIMMessagePriority;

public class ILVCustomCmd {

    private int cmd;
    private String param = "";
    private ILVText.ILVTextType type = ILVText.ILVTextType.eGroupMsg;
    private String destId;
    private TIMMessagePriority priority = TIMMessagePriority.Normal;

    public void setCmd(int cmd) {
        this.cmd = cmd;
    }

    public int getCmd() {
        return cmd;
    }

    public void setParam(String param) {
        this.param = param;
    }

    public String getParam() {
        return param;
    }

    /**
     * The command's text is its param.
     */
    public String getText() {
        return param;
    }

    public void setType(ILVText.ILVTextType type) {
        this.type = type;
    }

    public ILVText.ILVTextType getType() {
        return type;
    }

    public void setDestId(String destId) {
        this.destId = destId;
    }

    public String getDestId() {
        return destId;
    }

    public void setPriority(TIMMessagePriority priority) {
        this.priority = priority;
    }

    @Override
    public String toString() {
        return "ILVCustomCmd{cmd=" + cmd + ", type=" + type + ", destId=" + destId + ", priority=" + priority + "}";
    }
}
