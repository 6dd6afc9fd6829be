/*
 * Stand-in for Tencent livesdk's ILVChangeRoleRes: the result of a role change (local, in-process).
 */
package com.tencent.livesdk;

public class ILVChangeRoleRes {

    private final String role;
    private final boolean camera;
    private final boolean mic;

    public ILVChangeRoleRes(String role, boolean camera, boolean mic) {
        this.role = role;
        this.camera = camera;
        this.mic = mic;
    }

    @Override
    public String toString() {
        return "ILVChangeRoleRes{role=" + role + ", camera=" + camera + ", mic=" + mic + "}";
    }
}
