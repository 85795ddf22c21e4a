package io.v.nutz.zgfw.model.lxy;

import org.nutz.dao.entity.annotation.*;

/**
 * The sign-up of a user to an activity.
 */
@Table("lxy_bm")
public class Lxy_bm {
    private String hdid;
    private String userid;
    private String ghid;
    /** null selected, 6 nominated, 1 waits for the department union, 3 for the school union, 2/4 rejected, 5 passed */
    private Integer bmzt;
    /** 1 by the union, 2 nominated person */
    private Integer bmlx;
    private String bmsj;

    public void setHdid(String hdid) { this.hdid = hdid; }
    public void setUserid(String userid) { this.userid = userid; }
    public void setGhid(String ghid) { this.ghid = ghid; }
    public void setBmzt(Integer bmzt) { this.bmzt = bmzt; }
    public void setBmlx(int bmlx) { this.bmlx = bmlx; }
    public void setBmsj(String bmsj) { this.bmsj = bmsj; }
}
