/*
 * One row per recipient, pairing a message id with a login name; the no-argument constructor lets
 * the Dao build instances.
 */
package io.v.nutz.sys.models;

import org.nutz.dao.entity.annotation.*;

/** 消息接收人 */
@Table("sys_msg_user")
public class Sys_msg_user {
    @Name
    @Prev(els = @EL("uuid()"))
    private String id;
    private String msgId;
    private String loginname;

    public Sys_msg_user() {
    }

    public Sys_msg_user(String msgId, String loginname) {
        this.msgId = msgId;
        this.loginname = loginname;
    }
}
