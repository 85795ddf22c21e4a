/*
 * Entity for the personal details a registrant gives for an activity. It is keyed by a generated
 * uuid and linked by hdid, ghid and userid. chry holds honours as a MySQL JSON list of maps.
 */
package io.v.nutz.zgfw.model.lxy;

import io.v.nutz.sys.models.Sys_file;
import org.nutz.dao.entity.annotation.*;
import org.nutz.lang.util.NutMap;

import java.util.List;

/** 疗休养报名人员的个人信息 */
@Table("lxy_grxx")
public class Lxy_grxx {
    /**
     * When the id is empty it is filled from uuid() before insert.
     */
    @Column
    @Name
    @Prev(els = @EL("uuid()"))
    private String id;
    @Column
    private String hdid;
    @Column
    private String ghid;
    @Column
    private String userid;
    @Column
    private String loginname;
    @Column
    private String username;
    @Column
    private String mobile;
    @Column
    private String age;
    @Column
    private String sex;
    @Column
    private String zw;
    @Column
    private String rsbz;
    @Column
    private String mz;
    @Column
    private String idcard;
    // 所获荣誉，格式 [{shry}]
    @Column
    @ColDefine(type = ColType.MYSQL_JSON)
    private List<NutMap> chry;

    private List<Sys_file> files;

    public String getId() { return id; }
    public String getHdid() { return hdid; }
    public void setHdid(String hdid) { this.hdid = hdid; }
    public void setGhid(String ghid) { this.ghid = ghid; }
    public String getUserid() { return userid; }
    public void setUserid(String userid) { this.userid = userid; }
    public void setLoginname(String loginname) { this.loginname = loginname; }
    public void setUsername(String username) { this.username = username; }
    public void setMobile(String mobile) { this.mobile = mobile; }
    public void setAge(String age) { this.age = age; }
    public void setSex(String sex) { this.sex = sex; }
    public void setZw(String zw) { this.zw = zw; }
    public void setRsbz(String rsbz) { this.rsbz = rsbz; }
    public void setMz(String mz) { this.mz = mz; }
    public void setIdcard(String idcard) { this.idcard = idcard; }
    public void setChry(List<NutMap> chry) { this.chry = chry; }
    public void setFiles(List<Sys_file> files) { this.files = files; }
}
