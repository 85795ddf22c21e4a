package io.v.nutz.zgfw.model.condolence;

import io.v.nutz.sys.models.Sys_file;
import org.nutz.dao.entity.annotation.*;

import java.util.List;

/**
 * A condolence application.
 */
@Table("condolence")
public class Condolence {
    @Name
    @Prev(els = @EL("uuid()"))
    private String id;
    /** the user being comforted */
    private String be_user;
    /** the applicant */
    private String manager;
    private String state_id;
    /** condolence_type.id */
    private String type;
    private String way;
    @ColDefine(width = 500)
    private String reason;
    @ColDefine(type = ColType.FLOAT, width = 12, precision = 2)
    private Double money;
    private String apply_time;
    /** Sys_signature.id */
    private String manager_sign;
    private String files_num;
    @ColDefine(type = ColType.MYSQL_JSON)
    private List<Sys_file> files;
    private String union_chairman_review;
    private String finance_review;
    private String vice_chairman_review;
    private String executive_chairman_review;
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
    /** through the setter the JSON column is read into files */
    public void setFiles(List<Sys_file> files) { this.files = files; }
    public void setUnion_chairman_review(String union_chairman_review) { this.union_chairman_review = union_chairman_review; }
    public void setFinance_review(String finance_review) { this.finance_review = finance_review; }
    public void setVice_chairman_review(String vice_chairman_review) { this.vice_chairman_review = vice_chairman_review; }
    public void setExecutive_chairman_review(String executive_chairman_review) { this.executive_chairman_review = executive_chairman_review; }
}
