/*
 * Reads and changes condolence applications for the web layer. findOne builds a detail map from
 * one joined query and then swaps the stored signature, review and goods ids for their data. isOwn
 * and inMyUnion decide access for the current Shiro user. inMyUnion calls findOne, so it depends
 * on that query's joins to supply be_unionid and sqr_unionid.
 */
package io.v.nutz.zgfw.service;

import io.v.nutz.base.service.BaseServiceImpl;
import io.v.nutz.base.utils.Vi;
import io.v.nutz.modules.models.Review;
import io.v.nutz.sys.models.Sys_signature;
import io.v.nutz.web.commons.utils.ShiroUtil;
import io.v.nutz.zgfw.model.condolence.Condolence;
import org.nutz.dao.Dao;
import org.nutz.dao.Sqls;
import org.nutz.ioc.loader.annotation.IocBean;
import org.nutz.lang.Strings;
import org.nutz.lang.util.NutMap;

import java.util.List;

/**
 * The Nutz IoC container builds this service and passes it the bean named dao.
 */
@IocBean(args = {"refer:dao"})
public class CondolenceService extends BaseServiceImpl<Condolence> {

    public CondolenceService(Dao dao) {
        super(dao);
    }

    // 申请详情：带类型、相关人员、申请人签字图片、四级审核（ucr、fr、vcr、ecr）和物品
    public NutMap findOne(String id) {
        // LEFT JOINs keep the application when its recipient, applicant, state or type row is
        // missing; the joined columns then come back null.
        List<NutMap> rows = listMap(Sqls.create("SELECT con.*, type.`name` type_name, type.`code` type_code,"
                + " be.username be_username, be.loginname be_loginname, be.unitname be_unitname, be.unionname be_unionname, be.unionid be_unionid, sqr.unionid sqr_unionid,"
                + " be.sex be_sex, be.position be_position, sqr.username sqr_username, state.state_name"
                + " FROM condolence con LEFT JOIN `user` be ON con.be_user = be.id LEFT JOIN `user` sqr ON con.manager = sqr.id"
                + " LEFT JOIN state ON state.state_id = con.state_id LEFT JOIN condolence_type type ON type.id = con.type"
                + " WHERE con.id = @id").setParam("id", id));
        // An unknown id gives null, so callers must check for it.
        if (rows.isEmpty()) {
            return null;
        }
        NutMap record = rows.get(0);
        // Replaces the stored signature id with the signature's data, or with null if no row has
        // that id; a blank id is left unchanged.
        String sign = record.getString("manager_sign");
        if (Strings.isNotBlank(sign)) {
            Sys_signature signature = dao().fetch(Sys_signature.class, sign);
            record.setv("manager_sign", signature == null ? null : signature.getData());
        }
        // Each review id is looked up and the result is stored under a short key; the original id
        // columns stay in the map.
        record.setv("ucr", fetchById(Review.class, record.getString("union_chairman_review")));
        record.setv("fr", fetchById(Review.class, record.getString("finance_review")));
        record.setv("vcr", fetchById(Review.class, record.getString("vice_chairman_review")));
        record.setv("ecr", fetchById(Review.class, record.getString("executive_chairman_review")));
        // Goods come back as plain maps, not as Goods entities.
        record.setv("goods", listMap(Sqls.create("SELECT * FROM goods WHERE reid = @id").setParam("id", id)));
        return record;
    }

    // 与“我的慰问申请”列表同一范围：管理员全部，其他人只能动自己申请的
    public boolean isOwn(String id) {
        Condolence condolence = fetch(id);
        // Example: if user u1 is logged in, a condolence whose manager is u1 passes; an id with no
        // row returns false before any role check.
        return condolence != null && (ShiroUtil.hasAnyRoles("sysadmin") || ShiroUtil.getPrincipalProperty("id").toString().equals(condolence.getManager()));
    }

    // 与审核列表同一范围：管理员全部，其他人只管本工会的（key：be_unionid 被慰问人、sqr_unionid 申请人所在工会）
    public boolean inMyUnion(String id, String key) {
        NutMap record = findOne(id);
        // key names the column compared with the current union id, for example be_unionid to check
        // the recipient's union.
        return record != null && (ShiroUtil.hasAnyRoles("sysadmin") || Strings.equals(Vi.getUnionId(), record.getString(key)));
    }

    // 连同物品一起插入
    public Condolence add(Condolence condolence) {
        // insertWith writes the application and then each goods row, linked to it through reid.
        return dao().insertWith(condolence, "goods");
    }

    public int edit(Condolence condolence) {
        // Only non-null fields are written, so a partly filled object leaves the other columns
        // unchanged.
        return dao().updateIgnoreNull(condolence);
    }

    public int del(String id) {
        // Removes only the condolence row; the goods rows are not deleted here.
        return dao().delete(Condolence.class, id);
    }
}
