/*
 * Entity for one staff member's child school enrolment registration. It records the staff member,
 * unit, union, year, type, child details, and the reviewer and review time at the branch-union and
 * school-union stages.
 */
package io.v.nutz.zgfw.model.rxdj;

import org.nutz.dao.entity.annotation.*;

/** 子女入学登记 */
@Table("fw_rxdj")
public class Fw_rxdj {
    /**
     * When dj_id is empty it is filled from uuid() before insert.
     */
    @Name
    @Prev(els = @EL("uuid()"))
    private String dj_id;
    // 教职工
    private String dj_jzgid;
    // 教职工所在单位
    private String dj_szdw;
    // 填报的工会
    private String dj_tbrfgh;
    // 状态：1 待部门工会审核，2 待校工会审核，更大的值为已审定
    private Integer dj_sqzt;
    private String dj_year;
    private String dj_tbrq;
    // 登记类型：1 幼儿园，2 幼升小，3 小升初
    private Integer dj_djlx;
    /**
     * A flag kept as an Integer; its setter takes an int, so it cannot be set to null.
     */
    private Integer dj_sfbc;
    private String dj_sqxx;
    private String dj_sqxx_name;
    private String dj_znname;
    private String dj_znxb;
    private String dj_zncsrq;
    private String dj_lxdh;
    private String dj_fghshr;
    private String dj_fghshsj;
    private String dj_xghshr;
    private String dj_xghshsj;

    public String getDj_id() { return dj_id; }
    public String getDj_jzgid() { return dj_jzgid; }
    public String getDj_znname() { return dj_znname; }
    /**
     * Reading the status: 1 means still with the branch union, 2 means still with the school
     * union, and 3 or more means decided.
     */
    public Integer getDj_sqzt() { return dj_sqzt; }
    /**
     * These setters take primitive ints, so they cannot store null.
     */
    public void setDj_sqzt(int dj_sqzt) { this.dj_sqzt = dj_sqzt; }
    public void setDj_sfbc(int dj_sfbc) { this.dj_sfbc = dj_sfbc; }
    public void setDj_tbrfgh(String dj_tbrfgh) { this.dj_tbrfgh = dj_tbrfgh; }
    public void setDj_tbrq(String dj_tbrq) { this.dj_tbrq = dj_tbrq; }
    public void setDj_year(String dj_year) { this.dj_year = dj_year; }
    public void setDj_fghshr(String dj_fghshr) { this.dj_fghshr = dj_fghshr; }
    public void setDj_fghshsj(String dj_fghshsj) { this.dj_fghshsj = dj_fghshsj; }
    public void setDj_xghshr(String dj_xghshr) { this.dj_xghshr = dj_xghshr; }
    public void setDj_xghshsj(String dj_xghshsj) { this.dj_xghshsj = dj_xghshsj; }
}
