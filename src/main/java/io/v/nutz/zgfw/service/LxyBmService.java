/*
 * Service for activity sign-ups; manages tells whether the current user may act for a given union.
 */
package io.v.nutz.zgfw.service;

import io.v.nutz.base.service.BaseServiceImpl;
import io.v.nutz.web.commons.utils.ShiroUtil;
import io.v.nutz.zgfw.model.lxy.Lxy_bm;
import org.nutz.dao.Cnd;
import org.nutz.dao.Dao;
import org.nutz.ioc.loader.annotation.IocBean;

@IocBean(args = {"refer:dao"})
public class LxyBmService extends BaseServiceImpl<Lxy_bm> {

    public LxyBmService(Dao dao) {
        super(dao);
    }

    // 与名额列表同一范围：系统管理员、校工会不限，其余只能是自己管理的工会
    public boolean manages(String ghid) {
        // The roles sysadmin and A06 pass at once; any other user needs a sys_user_role row that
        // pairs their id with this unionid.
        return ShiroUtil.hasAnyRoles("sysadmin", "A06")
                || dao().count("sys_user_role", Cnd.where("userId", "=", ShiroUtil.getPrincipalProperty("id")).and("unionid", "=", ghid)) > 0;
    }
}
