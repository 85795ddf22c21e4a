package io.v.nutz.zgfw.model.rxdj;

import org.nutz.dao.entity.annotation.*;

/**
 * A registration plan: a year and type open between two dates.
 */
@Table("fw_rxdj_year")
public class Fw_rxdj_year {
    @Name
    private String id;
    private Integer bmyear;
    /** 1 kindergarten, 2 primary school, 3 junior high school */
    private Integer bmlx;
    private String bmkssj;
    private String bmjssj;
    /** open */
    private Boolean bmkqzt;

    public String getId() { return id; }
    public void setId(String id) { this.id = id; }
    public Integer getBmyear() { return bmyear; }
    public Integer getBmlx() { return bmlx; }
    public String getBmkssj() { return bmkssj; }
}
