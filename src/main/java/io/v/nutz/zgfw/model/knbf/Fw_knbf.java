/*
 * Entity for one hardship-subsidy application in table fw_knbf. It tracks the subsidy recipient,
 * the person who filed it, the status, the reviewer and review time at department-union and
 * school-union level, and three signature fields.
 */
package io.v.nutz.zgfw.model.knbf;

import org.nutz.dao.entity.annotation.*;

/** 困难补助申请 */
@Table("fw_knbf")
public class Fw_knbf {
    /**
     * The key has no generator, so the caller must set sq_id before insert.
     */
    @Name
    private String sq_id;
    // 补助对象
    private String sq_sqr;
    // 填报人
    private String sq_dsqr;
    private String sq_sqsj;
    // 状态：1 待部门工会审核，2 待校工会审核，3 部门工会不同意
    private Integer sq_sqzt;
    private String sq_jcdwshr;
    private String sq_jcdwshsj;
    private String sq_xghshr;
    private String sq_xghshsj;
    private String sq_zwzc;
    private String sq_sex;
    private String sq_birthday;
    private String sq_mobile;
    @ColDefine(width = 1000)
    private String sq_knbzsqly;
    /**
     * The three fields ending in qz are TEXT columns, unlike the short string fields above them.
     */
    @ColDefine(type = ColType.TEXT)
    private String sqrqz;
    @ColDefine(type = ColType.TEXT)
    private String jcdwqz;
    @ColDefine(type = ColType.TEXT)
    private String xghqz;

    public String getSq_id() { return sq_id; }
    public void setSq_id(String sq_id) { this.sq_id = sq_id; }
    public void setSq_dsqr(String sq_dsqr) { this.sq_dsqr = sq_dsqr; }
    public void setSq_sqsj(String sq_sqsj) { this.sq_sqsj = sq_sqsj; }
    /**
     * The parameter is a primitive int, so this setter cannot put null back into the status.
     */
    public void setSq_sqzt(int sq_sqzt) { this.sq_sqzt = sq_sqzt; }
    public void setSq_jcdwshr(String sq_jcdwshr) { this.sq_jcdwshr = sq_jcdwshr; }
    public void setSq_jcdwshsj(String sq_jcdwshsj) { this.sq_jcdwshsj = sq_jcdwshsj; }
    public void setSq_xghshr(String sq_xghshr) { this.sq_xghshr = sq_xghshr; }
    public void setSq_xghshsj(String sq_xghshsj) { this.sq_xghshsj = sq_xghshsj; }
}
