/*
 * Each constant carries the integer written to the member column; NORMAL, with code 1, is the only
 * one.
 */
package io.v.nutz.member;

/** 会员状态，对应 sys_user.member */
public enum MemberMode {
    NORMAL(1);

    private final Integer code;

    MemberMode(Integer code) {
        this.code = code;
    }

    public Integer getCode() {
        return code;
    }
}
