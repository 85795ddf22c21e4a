/*
 * Entity for one registration window, with an id the caller sets, the year and type, start and end
 * times as text, and a flag for whether it is open.
 */
package io.v.nutz.zgfw.model.rxdj;

import org.nutz.dao.entity.annotation.*;

/** 入学登记计划：某年某类型的登记开放时段 */
@Table("fw_rxdj_year")
public class Fw_rxdj_year {
    @Name
    private String id;
    private Integer bmyear;
    // 登记类型：1 幼儿园，2 幼升小，3 小升初
    private Integer bmlx;
    private String bmkssj;
    private String bmjssj;
    // 是否开放登记
    private Boolean bmkqzt;

    public String getId() { return id; }
    public void setId(String id) { this.id = id; }
    public Integer getBmyear() { return bmyear; }
    public Integer getBmlx() { return bmlx; }
    public String getBmkssj() { return bmkssj; }
}
