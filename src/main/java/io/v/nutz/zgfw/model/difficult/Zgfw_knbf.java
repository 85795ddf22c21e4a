/*
 * Nutz Dao entity for one hardship-assistance application in table zgfw_knbf. It covers the
 * applicant, the person helped, the hardship and subsidy types, four audit record ids, household
 * details and attachments. ZgfwKnbfService inserts it together with its family members and
 * resolves the signature and audit ids for the detail view.
 */
package io.v.nutz.zgfw.model.difficult;

import io.v.nutz.sys.models.Sys_file;
import org.nutz.dao.entity.annotation.*;

import java.util.List;

/** 困难帮扶申请 */
@Table("zgfw_knbf")
public class Zgfw_knbf {
    /**
     * When the id is empty it is filled from the uuid() expression before insert.
     */
    @Name
    @Prev(els = @EL("uuid()"))
    private String id;
    // 申请人用户 id
    private String sqr;
    // 被帮扶人的用户 id（不是用户名）
    private String bbzrusername;
    private Integer zt;
    private String sqsj;
    // 困难类型：1 生病住院，3 去世，其他为困难补助
    private String sq_knlx;
    // 补助类型：1 日常补助，2 元旦、春节补助
    private Integer sq_bzlx;
    // 申请人签字的 sys_signature.id
    private String applicantsign;
    /**
     * These four fields hold audit ids; ZgfwKnbfService.findOne loads union_president_audit,
     * school_manager_audit and school_standing_audit as upa, sma and sua.
     */
    private String union_president_audit;
    private String school_manager_audit;
    private String school_vice_chairman_audit;
    private String school_standing_audit;
    private String xghbzje;
    private String jb;
    /**
     * The TEXT columns hold long free text, while the columns with width 500 hold shorter text.
     */
    @ColDefine(type = ColType.TEXT)
    private String zyzkyy;
    @ColDefine(width = 500)
    private String zyzkyybz;
    @ColDefine(type = ColType.TEXT)
    private String jtfc;
    @ColDefine(type = ColType.TEXT)
    private String jtcc;
    private String yhkh;
    private String lxfs;
    @ColDefine(width = 500)
    private String apply_reason;
    @ColDefine(width = 255)
    private String jtzz;
    /**
     * Household size and both incomes are whole numbers, so a decimal value cannot be stored here.
     */
    private Integer jtrs;
    private Integer brnzsr;
    private Integer jtnzsr;
    /**
     * files is a MySQL JSON column. jtcy below holds the family member rows whose sqid equals this
     * id, and ZgfwKnbfService.insert writes them together with the application.
     */
    @ColDefine(type = ColType.MYSQL_JSON)
    private List<Sys_file> files;
    // 家庭成员
    @Many(field = "sqid")
    private List<Zgfw_knbf_jtcy> jtcy;

    public String getId() { return id; }
    public String getApplicantsign() { return applicantsign; }
    public void setApplicantsign(String applicantsign) { this.applicantsign = applicantsign; }
    /**
     * The parameter is a primitive int, so this setter cannot clear the status to null.
     */
    public void setZt(int zt) { this.zt = zt; }
    public void setSqr(String sqr) { this.sqr = sqr; }
    public void setSqsj(String sqsj) { this.sqsj = sqsj; }
    public void setXghbzje(String xghbzje) { this.xghbzje = xghbzje; }
    public void setJb(String jb) { this.jb = jb; }
    public void setZyzkyy(String zyzkyy) { this.zyzkyy = zyzkyy; }
    public void setJtfc(String jtfc) { this.jtfc = jtfc; }
    public void setJtcc(String jtcc) { this.jtcc = jtcc; }
    public void setUnion_president_audit(String union_president_audit) { this.union_president_audit = union_president_audit; }
    public void setSchool_manager_audit(String school_manager_audit) { this.school_manager_audit = school_manager_audit; }
    public void setSchool_vice_chairman_audit(String school_vice_chairman_audit) { this.school_vice_chairman_audit = school_vice_chairman_audit; }
    public void setSchool_standing_audit(String school_standing_audit) { this.school_standing_audit = school_standing_audit; }
    public String getBbzrusername() { return bbzrusername; }
    public List<Sys_file> getFiles() { return files; }
    // JSON 列表（表单字段或数据库列）要经 setter 才能读成对应元素类型
    public void setFiles(List<Sys_file> files) { this.files = files; }
    public void setJtcy(List<Zgfw_knbf_jtcy> jtcy) { this.jtcy = jtcy; }
}
