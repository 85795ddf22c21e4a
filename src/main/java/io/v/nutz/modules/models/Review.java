/*
 * Entity for the review table, with a uuid() id filled before insert; time is kept as text rather
 * than as a date column.
 */
package io.v.nutz.modules.models;

import org.nutz.dao.entity.annotation.*;

/** 职工慰问的审核记录 */
@Table("review")
public class Review {
    @Name
    @Prev(els = @EL("uuid()"))
    private String id;
    private String loginname;
    private String username;
    // 格式 yyyy-MM-dd HH:mm:ss
    private String time;
    /**
     * Unbounded TEXT column, unlike the opinion, which is capped at 500 characters.
     */
    @ColDefine(type = ColType.TEXT)
    private String sign;
    @ColDefine(width = 500)
    private String opinion;

    public String getId() { return id; }
    public void setLoginname(String loginname) { this.loginname = loginname; }
    public void setUsername(String username) { this.username = username; }
    public String getTime() { return time; }
    /**
     * DateUtil.getDate produces text in the expected format.
     */
    public void setTime(String time) { this.time = time; }
    public String getSign() { return sign; }
    public String getOpinion() { return opinion; }
}
