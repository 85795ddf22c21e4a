/*
 * Entity for the number of places one union gets in one activity, identified by hdid and ghid,
 * with no declared primary key.
 */
package io.v.nutz.zgfw.model.lxy;

import org.nutz.dao.entity.annotation.*;

/** 各工会在疗休养活动中的名额分配 */
@Table("lxy_mefp")
public class Lxy_mefp {
    private String hdid;
    private String ghid;
    private Integer number;

    public String getHdid() { return hdid; }
    public void setHdid(String hdid) { this.hdid = hdid; }
    public String getGhid() { return ghid; }
    public Integer getNumber() { return number; }
    public void setNumber(Integer number) { this.number = number; }
}
