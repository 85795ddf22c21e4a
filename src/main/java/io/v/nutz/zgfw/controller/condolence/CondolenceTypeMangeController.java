/*
 * Manages the condolence type dictionary through the injected ViService. It offers a page view, a
 * paged list with whitelisted search and sort, add, edit, fetch by id, delete, and an unpaged list
 * ordered by code. Add and edit first count rows already holding the same code and refuse the
 * write when any exist.
 */
package io.v.nutz.zgfw.controller.condolence;

import cn.wizzer.framework.base.Result;

import io.v.nutz.annontation.ViReturn;
import io.v.nutz.service.ViService;
import io.v.nutz.zgfw.model.condolence.CondolenceType;

import org.apache.shiro.authz.annotation.RequiresPermissions;
import org.nutz.dao.Cnd;
import org.nutz.ioc.loader.annotation.Inject;
import org.nutz.ioc.loader.annotation.IocBean;
import org.nutz.lang.Lang;
import org.nutz.lang.Strings;
import org.nutz.mvc.annotation.At;
import org.nutz.mvc.annotation.Ok;

@IocBean
@At("/platform/condolence/type")
@Ok("json")
public class CondolenceTypeMangeController {
    @Inject("CondolenceType")
    private ViService<CondolenceType> condolenceTypeViService;
    // 页面可选的查询、排序列
    private static final String[] COLUMNS = {"name"};

    @At("")
    @Ok("beetl:/platform/zgfw/condolence/TypeMange.html")
    @RequiresPermissions("fw.condolence.type")
    public void index() {
    }

    /**
     * Search and sort apply only when both of their parameters are non-blank and the column is
     * "name"; otherwise rows are sorted by code ascending.
     */
    @At
    @ViReturn
    @RequiresPermissions("fw.condolence.type")
    public Object pageData(String searchName, String searchKeyword, int pageNumber, int pageSize, String pageOrderName, String pageOrderBy) {
        Cnd cnd = Cnd.NEW();
        if (Strings.isNotBlank(searchName) && Strings.isNotBlank(searchKeyword) && Lang.contains(COLUMNS, searchName)) {
            cnd.where().andLike(searchName, searchKeyword);
        }
        if (Strings.isNotBlank(pageOrderName) && Strings.isNotBlank(pageOrderBy) && Lang.contains(COLUMNS, pageOrderName)) {
            cnd.orderBy(pageOrderName, pageOrderBy);
        } else {
            cnd.asc("code");
        }
        return Result.success().addData(condolenceTypeViService.listPage(pageNumber, pageSize, cnd));
    }

    @At
    @ViReturn
    @RequiresPermissions("fw.condolence.type")
    public Object doAdd(CondolenceType condolenceType) {
        // For example, adding code A1 while one row already has A1 gives count 1, so the 编码重复
        // error is returned and nothing is inserted.
        if (condolenceTypeViService.count(Cnd.where("code", "=", condolenceType.getCode())) > 0) {
            return Result.error().addMsg("编码重复");
        }
        condolenceTypeViService.insert(condolenceType);
        return Result.success();
    }

    @At
    @ViReturn
    @RequiresPermissions("fw.condolence.type")
    public Object doEdit(CondolenceType condolenceType) {
        // The row's own id is excluded, so saving a type with its unchanged code passes, while
        // taking another row's code is refused.
        if (condolenceTypeViService.count(Cnd.where("code", "=", condolenceType.getCode()).and("id", "!=", condolenceType.getId())) > 0) {
            return Result.error().addMsg("编码重复");
        }
        condolenceTypeViService.update(condolenceType);
        return Result.success();
    }

    @At
    @ViReturn
    @RequiresPermissions("fw.condolence.type")
    public Object findOne(String id) {
        return Result.success(condolenceTypeViService.fetch(id));
    }

    @At
    @ViReturn
    @RequiresPermissions("fw.condolence.type")
    public Object doDelete(String id) {
        condolenceTypeViService.delete(id);
        return Result.success();
    }

    /**
     * Unlike the other actions here, this one has no RequiresPermissions annotation; it returns
     * every type ordered by code.
     */
    @At
    @ViReturn
    public Object getAll() {
        return Result.success().addData(condolenceTypeViService.query(Cnd.NEW().asc("code")));
    }
}
