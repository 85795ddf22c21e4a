/*
 * Entity for the audit table. The id is filled from the uuid() expression before insert when it is
 * unset, and only some fields have accessors.
 */
package io.v.nutz.modules.models;

import org.nutz.dao.entity.annotation.*;

import java.util.Date;

/** 困难帮扶的审核记录 */
@Table("audit")
public class Audit {
    @Name
    @Prev(els = @EL("uuid()"))
    private String id;
    // 审核人用户 id
    private String auditor;
    private String loginname;
    private String username;
    private Date auditTime;
    /**
     * Stored as TEXT, without the 500-character limit that the opinion has.
     */
    @ColDefine(type = ColType.TEXT)
    private String auditSign;
    @ColDefine(width = 500)
    private String auditOpinion;

    public String getId() { return id; }
    public void setAuditor(String auditor) { this.auditor = auditor; }
    public void setLoginname(String loginname) { this.loginname = loginname; }
    public void setUsername(String username) { this.username = username; }
    public Date getAuditTime() { return auditTime; }
    public void setAuditTime(Date auditTime) { this.auditTime = auditTime; }
    public String getAuditSign() { return auditSign; }
    public String getAuditOpinion() { return auditOpinion; }
}
