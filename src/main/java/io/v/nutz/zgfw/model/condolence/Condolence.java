/*
 * Nutz Dao entity for one condolence application in table condolence. It holds the recipient,
 * applicant, amount, attachments and the ids of four review records, and its goods are loaded
 * through their reid link.
 */
package io.v.nutz.zgfw.model.condolence;

import io.v.nutz.sys.models.Sys_file;
import org.nutz.dao.entity.annotation.*;

import java.util.List;

/** 职工慰问申请 */
@Table("condolence")
public class Condolence {
    /**
     * When the id is empty it is filled from the uuid() expression before insert.
     */
    @Name
    @Prev(els = @EL("uuid()"))
    private String id;
    // 慰问对象
    private String be_user;
    // 申请人
    private String manager;
    /**
     * CondolenceService.findOne joins this to state.state_id to show the state name.
     */
    private String state_id;
    // 慰问类型 id
    private String type;
    private String way;
    @ColDefine(width = 500)
    private String reason;
    /**
     * Stored as a FLOAT column with width 12 and 2 decimal places.
     */
    @ColDefine(type = ColType.FLOAT, width = 12, precision = 2)
    private Double money;
    private String apply_time;
    // 申请人签字的 sys_signature.id
    private String manager_sign;
    private String files_num;
    /**
     * Stored as a MySQL JSON column.
     */
    @ColDefine(type = ColType.MYSQL_JSON)
    private List<Sys_file> files;
    /**
     * Each of these four fields holds a Review id; CondolenceService.findOne resolves them and
     * puts the results under the keys ucr, fr, vcr and ecr.
     */
    private String union_chairman_review;
    private String finance_review;
    private String vice_chairman_review;
    private String executive_chairman_review;
    /**
     * Goods rows whose reid equals this id; CondolenceService.add writes them in the same call as
     * the application.
     */
    @Many(field = "reid")
    private List<Goods> goods;

    public String getId() { return id; }
    public String getManager() { return manager; }
    public void setManager(String manager) { this.manager = manager; }
    public void setState_id(String state_id) { this.state_id = state_id; }
    public void setMoney(Double money) { this.money = money; }
    public void setApply_time(String apply_time) { this.apply_time = apply_time; }
    public void setManager_sign(String manager_sign) { this.manager_sign = manager_sign; }
    public void setFiles_num(String files_num) { this.files_num = files_num; }
    public List<Sys_file> getFiles() { return files; }
    // JSON 列要经这个 setter 才能读成 List<Sys_file>
    public void setFiles(List<Sys_file> files) { this.files = files; }
    public void setUnion_chairman_review(String union_chairman_review) { this.union_chairman_review = union_chairman_review; }
    public void setFinance_review(String finance_review) { this.finance_review = finance_review; }
    public void setVice_chairman_review(String vice_chairman_review) { this.vice_chairman_review = vice_chairman_review; }
    public void setExecutive_chairman_review(String executive_chairman_review) { this.executive_chairman_review = executive_chairman_review; }
}
