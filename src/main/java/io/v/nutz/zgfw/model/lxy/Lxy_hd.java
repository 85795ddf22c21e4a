package io.v.nutz.zgfw.model.lxy;

import org.nutz.dao.entity.annotation.*;

import java.util.Date;

/**
 * A recuperation activity.
 */
@Table("lxy_hd")
public class Lxy_hd {
    @Name
    @Prev(els = @EL("uuid()"))
    private String id;
    private String name;
    /** the place */
    private String hdcd;
    private Date hdkssj;
    private Date hdjssj;
    /** sign-up deadline */
    private Date bmjzsj;
    private Date hdcjsj;

    public String getId() { return id; }
    public void setHdcjsj(Date hdcjsj) { this.hdcjsj = hdcjsj; }
}
