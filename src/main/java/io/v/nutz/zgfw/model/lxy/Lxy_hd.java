/*
 * Entity for a rest-and-recuperation activity, with its place, start and end time, sign-up
 * deadline and creation time kept as Date columns.
 */
package io.v.nutz.zgfw.model.lxy;

import org.nutz.dao.entity.annotation.*;

import java.util.Date;

/** 疗休养活动 */
@Table("lxy_hd")
public class Lxy_hd {
    @Name
    @Prev(els = @EL("uuid()"))
    private String id;
    private String name;
    // 活动地点
    private String hdcd;
    private Date hdkssj;
    private Date hdjssj;
    // 报名截止时间
    private Date bmjzsj;
    private Date hdcjsj;

    public String getId() { return id; }
    public void setHdcjsj(Date hdcjsj) { this.hdcjsj = hdcjsj; }
}
