/*
 * Entity for one sign-up to a rest-and-recuperation activity, identified by activity, user and
 * union together with status, type and time; it declares no primary key.
 */
package io.v.nutz.zgfw.model.lxy;

import org.nutz.dao.entity.annotation.*;

/** 疗休养活动报名 */
@Table("lxy_bm")
public class Lxy_bm {
    private String hdid;
    private String userid;
    private String ghid;
    // 状态：null 已选中，6 已推荐，1 待部门工会审核，3 待校工会审核，2/4 未通过，5 已通过
    private Integer bmzt;
    // 报名类型：1 工会报名，2 推荐人员
    private Integer bmlx;
    private String bmsj;

    public void setHdid(String hdid) { this.hdid = hdid; }
    public void setUserid(String userid) { this.userid = userid; }
    public void setGhid(String ghid) { this.ghid = ghid; }
    /**
     * The parameter is an Integer so the status can be set back to null, which the status comment
     * counts as selected.
     */
    public void setBmzt(Integer bmzt) { this.bmzt = bmzt; }
    public void setBmlx(int bmlx) { this.bmlx = bmlx; }
    public void setBmsj(String bmsj) { this.bmsj = bmsj; }
}
