package io.v.nutz.zgfw.model.difficult;

import io.v.nutz.sys.models.Sys_file;
import org.nutz.dao.entity.annotation.*;

import java.util.List;

/**
 * A difficulty aid application.
 */
@Table("zgfw_knbf")
public class Zgfw_knbf {
    @Name
    @Prev(els = @EL("uuid()"))
    private String id;
    /** the applicant's user id */
    private String sqr;
    /** the aided person's user id */
    private String bbzrusername;
    private Integer zt;
    private String sqsj;
    /** 1 sick, 3 death, other: subsidy */
    private String sq_knlx;
    /** 1 daily, 2 New Year and Spring Festival */
    private Integer sq_bzlx;
    /** Sys_signature.id */
    private String applicantsign;
    private String union_president_audit;
    private String school_manager_audit;
    private String school_vice_chairman_audit;
    private String school_standing_audit;
    private String xghbzje;
    private String jb;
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
    private Integer jtrs;
    private Integer brnzsr;
    private Integer jtnzsr;
    @ColDefine(type = ColType.MYSQL_JSON)
    private List<Sys_file> files;
    /** family members */
    @Many(field = "sqid")
    private List<Zgfw_knbf_jtcy> jtcy;

    public String getApplicantsign() { return applicantsign; }
    public void setApplicantsign(String applicantsign) { this.applicantsign = applicantsign; }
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
    /** through the setters a JSON list (form field or column) is read into its element type */
    public void setFiles(List<Sys_file> files) { this.files = files; }
    public void setJtcy(List<Zgfw_knbf_jtcy> jtcy) { this.jtcy = jtcy; }
}
