/*
 * Signature entity with a uuid() id filled before insert. The one-argument constructor sets only
 * the data and leaves the id to that step.
 */
package io.v.nutz.sys.models;

import org.nutz.dao.entity.annotation.*;

/** 手写签字，存图片的 data URL */
@Table("sys_signature")
public class Sys_signature {
    @Name
    @Prev(els = @EL("uuid()"))
    private String id;
    @ColDefine(type = ColType.TEXT)
    private String data;

    public Sys_signature() {
    }

    public Sys_signature(String data) {
        this.data = data;
    }

    public String getId() { return id; }
    public String getData() { return data; }
}
