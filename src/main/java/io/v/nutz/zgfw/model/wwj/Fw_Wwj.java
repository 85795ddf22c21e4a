/*
 * Entity for one condolence-money application in table fw_wwj, with applicant, recipient, reason,
 * amount, three signatures, and the reviewers and review times at two union levels. SH_FIELDS is a
 * regex anchored with ^ and $ that matches exactly the seven reviewer-filled field names: status
 * matches it, but statusx does not.
 */
package io.v.nutz.zgfw.model.wwj;

import org.nutz.dao.entity.annotation.*;

/** 慰问金申请 */
@Table("fw_wwj")
public class Fw_Wwj {
    // 审核人填写的字段，申请人修改时不写
    public static final String SH_FIELDS = "^(status|fghqz|xghqz|fghshrname|fghshsj|xghshrname|xghshsj)$";
    /**
     * The key has no generator, so setId must be called before insert.
     */
    @Name
    private String id;
    private String sqr;
    private String sqsj;
    // 状态：1 待部门工会审核，2 待校工会审核，3 部门工会不同意，4 校工会已审核
    private Integer status;
    // 慰问对象
    private String wwuserid;
    @ColDefine(width = 500)
    private String wwyy;
    /**
     * Stored as a FLOAT column with width 12 and 2 decimals.
     */
    @ColDefine(type = ColType.FLOAT, width = 12, precision = 2)
    private Double wwje;
    @ColDefine(type = ColType.TEXT)
    private String sqrqz;
    @ColDefine(type = ColType.TEXT)
    private String fghqz;
    @ColDefine(type = ColType.TEXT)
    private String xghqz;
    private String fghshrname;
    private String fghshsj;
    private String xghshrname;
    private String xghshsj;

    public String getId() { return id; }
    public void setId(String id) { this.id = id; }
    public void setSqr(String sqr) { this.sqr = sqr; }
    public void setSqsj(String sqsj) { this.sqsj = sqsj; }
    public void setStatus(int status) { this.status = status; }
    public void setFghshrname(String fghshrname) { this.fghshrname = fghshrname; }
    public void setFghshsj(String fghshsj) { this.fghshsj = fghshsj; }
    public void setXghshrname(String xghshrname) { this.xghshrname = xghshrname; }
    public void setXghshsj(String xghshsj) { this.xghshsj = xghshsj; }
}
