/*
 * Message entity with a uuid() id. Its recipients are separate Sys_msg_user rows that refer to
 * this id, and its setters build a message before insert.
 */
package io.v.nutz.sys.models;

import org.nutz.dao.entity.annotation.*;

@Table("sys_msg")
public class Sys_msg {
    @Name
    @Prev(els = @EL("uuid()"))
    private String id;
    private String type;
    @ColDefine(width = 255)
    private String title;
    @ColDefine(width = 500)
    private String note;
    private long sendAt;

    public String getId() { return id; }
    public void setType(String type) { this.type = type; }
    public void setTitle(String title) { this.title = title; }
    public void setNote(String note) { this.note = note; }
    public void setSendAt(long sendAt) { this.sendAt = sendAt; }
}
