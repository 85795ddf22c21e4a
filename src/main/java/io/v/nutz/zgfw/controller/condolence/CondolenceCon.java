/*
 * Serves the condolence-application records a manager works with: an index page, a paged list, a
 * single-record fetch, an edit, a delete and a Word export. Every action that takes a record id
 * first passes it to condolenceService.isOwn. On failure it returns Result.error(), or HTTP 403
 * for the export. The list query joins each application with its beneficiary, manager, state and
 * type, and names the users who hold the role tied to the record's current state. Saving an edit
 * always puts the record back into state 2000. Deleting removes the record's files, its goods
 * rows, the record itself and any to-do tasks keyed to its id. Export fills a classpath docx
 * template from the map returned by condolenceService.findOne, after turning signatures into
 * pictures and dates into display text.
 */
package io.v.nutz.zgfw.controller.condolence;

import cn.hutool.core.date.DateUtil;
import cn.hutool.core.util.StrUtil;
import cn.wizzer.framework.base.Result;
import cn.wizzer.framework.base.service.BaseService;

import com.deepoove.poi.XWPFTemplate;
import com.deepoove.poi.config.Configure;
import com.deepoove.poi.data.PictureRenderData;
import com.deepoove.poi.policy.HackLoopTableRenderPolicy;

import io.v.nutz.annontation.ViReturn;
import io.v.nutz.base.utils.Vi;
import io.v.nutz.modules.models.Review;
import io.v.nutz.sys.models.Sys_signature;
import io.v.nutz.sys.services.SysSignatureService;
import io.v.nutz.todoTask.TodoTask;
import io.v.nutz.todoTask.TodoTaskInterface;
import io.v.nutz.util.MoneyUtil;
import io.v.nutz.web.commons.utils.ShiroUtil;
import io.v.nutz.zgfw.model.condolence.Condolence;
import io.v.nutz.zgfw.service.CondolenceService;

import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.List;

import javax.servlet.http.HttpServletResponse;

import org.apache.shiro.authz.annotation.Logical;
import org.apache.shiro.authz.annotation.RequiresAuthentication;
import org.apache.shiro.authz.annotation.RequiresPermissions;
import org.nutz.boot.starter.ftp.FtpService;
import org.nutz.dao.Cnd;
import org.nutz.dao.Dao;
import org.nutz.dao.Sqls;
import org.nutz.dao.sql.Sql;
import org.nutz.ioc.loader.annotation.Inject;
import org.nutz.ioc.loader.annotation.IocBean;
import org.nutz.lang.Lang;
import org.nutz.lang.Strings;
import org.nutz.lang.util.NutMap;
import org.nutz.mvc.annotation.At;
import org.nutz.mvc.annotation.Ok;
import org.nutz.mvc.annotation.Param;

@IocBean
@At({"/platform/fw/condolence", "/platform/fw/condolence/myList"})
@Ok("json:full")
@RequiresAuthentication
public class CondolenceCon {
    @Inject
    private Vi vi;
    @Inject
    private Dao dao;
    @Inject
    private TodoTaskInterface todoTaskInterface;
    @Inject
    private CondolenceService condolenceService;
    @Inject
    private BaseService baseService;
    @Inject
    private SysSignatureService sysSignatureService;
    @Inject
    private FtpService ftpService;
    // 页面可选的查询、排序列
    private static final String[] COLUMNS = {"be.username", "be.loginname"};

    // Only renders the Beetl page; the page loads its rows through pageData.
    @RequiresPermissions("fw.condolence.info")
    @At("")
    @Ok("beetl:/platform/zgfw/condolence/index.html")
    public void index() {
    }

    @At
    @ViReturn
    @RequiresPermissions(value = {"fw.condolence.info", "fw.condolence.apply"}, logical = Logical.OR)
    public Object findOne(String id) {
        // The ownership check comes before the fetch, so a record the caller does not own is never
        // read.
        if (!condolenceService.isOwn(id)) {
            return Result.error();
        }
        return condolenceService.findOne(id);
    }


    @At
    @ViReturn
    @RequiresPermissions("fw.condolence.info")
    public Object pageData(String year, String unitId, String unionId, String type, String way, String searchName, String searchKeyword, int pageNumber, int pageSize,
                           String pageOrderName, String pageOrderBy) {
        // $condition is filled by sql.setCondition further down, and each @name is bound by
        // setParam. The shrname column is a CASE on the record's state: for each of four state
        // codes it lists, comma-joined, the users holding the matching role. Only the first branch
        // also requires the role holder to share the manager's union. Any other state gives NULL.
        Sql sql = Sqls.create("SELECT\n" +
                "\tcon.*,\n" +
                "\ttype.`name` type_name,\n" +
                "\tbe.username be_username,\n" +
                "\tbe.loginname be_loginname,\n" +
                "\tsqr.username sqr_username,\n" +
                " \tbe.unitname be_unitname,\n" +
                " \tbe.unionname be_unionname,\n" +
                "\tstate.state_name,\n" +
                "\tstate.state_color,(\n" +
                "\tCASE\n" +
                "\t\t\tstate.state_id\n" +
                "\t\t\tWHEN @state1 THEN\n" +
                "\t\t\t(\n" +
                "\t\t\tSELECT\n" +
                "\t\t\t\tGROUP_CONCAT( u.username )\n" +
                "\t\t\tFROM\n" +
                "\t\t\t\tsys_user_role sur\n" +
                "\t\t\t\tLEFT JOIN sys_user u ON sur.userId = u.id\n" +
                "\t\t\tWHERE\n" +
                "\t\t\t\tsur.unionid = sqr.unionid\n" +
                "\t\t\t\tAND sur.roleId = @role1\n" +
                "\t\t\t)\n" +
                "\t\t\tWHEN @state2 THEN\n" +
                "\t\t\t(\n" +
                "\t\t\tSELECT\n" +
                "\t\t\t\tGROUP_CONCAT( u.username )\n" +
                "\t\t\tFROM\n" +
                "\t\t\t\tsys_user_role sur\n" +
                "\t\t\t\tLEFT JOIN sys_user u ON sur.userId = u.id\n" +
                "\t\t\tWHERE\n" +
                "\t\t\t\tsur.roleId = @role2\n" +
                "\t\t\t)\n" +
                "\t\t\tWHEN @state3 THEN\n" +
                "\t\t\t(\n" +
                "\t\t\tSELECT\n" +
                "\t\t\t\tGROUP_CONCAT( u.username )\n" +
                "\t\t\tFROM\n" +
                "\t\t\t\tsys_user_role sur\n" +
                "\t\t\t\tLEFT JOIN sys_user u ON sur.userId = u.id\n" +
                "\t\t\tWHERE\n" +
                "\t\t\t\tsur.roleId = @role3\n" +
                "\t\t\t)\n" +
                "\t\t\tWHEN @state4 THEN\n" +
                "\t\t\t(\n" +
                "\t\t\tSELECT\n" +
                "\t\t\t\tGROUP_CONCAT( u.username )\n" +
                "\t\t\tFROM\n" +
                "\t\t\t\tsys_user_role sur\n" +
                "\t\t\t\tLEFT JOIN sys_user u ON sur.userId = u.id\n" +
                "\t\t\tWHERE\n" +
                "\t\t\t\tsur.roleId = @role4\n" +
                "\t\t\t) ELSE NULL\n" +
                "\t\tEND\n" +
                "\t\t) shrname\n" +
                "FROM\n" +
                "\tcondolence con\n" +
                "    LEFT JOIN `user` be ON con.be_user = be.id\n" +
                "    LEFT JOIN `user` sqr ON con.manager= sqr.id\n" +
                "\tLEFT JOIN state state ON state.state_id = con.state_id\n" +
                "\tLEFT JOIN condolence_type type ON type.id=con.type $condition\n");

        // The stateN and roleN parameters are paired by index in the CASE. A record whose state
        // equals state2 gets the usernames of role2 holders as shrname.
        sql.setParam("role1", "5d342e614e9a48288d50154bcdcc75d3");
        sql.setParam("role2", "9b01918f873645048f8a85a4fc06d135");
        sql.setParam("role3", "3dad064faf134a6fb6ec3437ff2e09e2");
        sql.setParam("role4", "3dad064faf134a6fb6ec3437ff2e09e2");
        sql.setParam("state1", 2000);
        sql.setParam("state2", 2020);
        sql.setParam("state3", 2040);
        sql.setParam("state4", 2060);
        Cnd cnd = Cnd.NEW();
        // Users without the sysadmin role only see records where they are the manager; sysadmin
        // sees all.
        if (!ShiroUtil.hasAnyRoles("sysadmin")) {
            cnd.and("con.manager", "=", ShiroUtil.getPrincipalProperty("id"));
        }
        Vi.cndPlus(cnd, "YEAR(con.apply_time)", "=", year);
        Vi.cndPlus(cnd, "con.type", "=", type);
        Vi.cndPlus(cnd, "con.way", "=", way);
        Vi.cndPlus(cnd, "be.unitid", "=", unitId);
        Vi.cndPlus(cnd, "be.unionid", "=", unionId);
        // The search column must be one of COLUMNS, so only those two column names can reach the
        // LIKE clause. Any other searchName is ignored.
        if (Vi.isNotBlank(searchName, searchKeyword) && Lang.contains(COLUMNS, searchName)) {
            cnd.where().andLike(searchName, searchKeyword);
        }
        // Sorting follows the same whitelist. An unknown or blank sort column falls back to newest
        // apply_time first.
        if (Vi.isNotBlank(pageOrderName, pageOrderBy) && Lang.contains(COLUMNS, pageOrderName)) {
            cnd.orderBy(pageOrderName, pageOrderBy);
        } else {
            cnd.desc("con.apply_time");
        }
        sql.setCondition(cnd);
        return condolenceService.listPage(pageNumber, pageSize, sql);
    }

    @At
    @ViReturn
    @RequiresPermissions("fw.condolence.info")
    public Object doEdit(@Param("data") Condolence condolence, String[] delNotesList, String sign, String hospital_stay_1, String hospital_stay_2) {
        // The ownership check uses the id carried inside the submitted data, so the update below
        // can only touch a record the caller owns.
        if (!condolenceService.isOwn(condolence.getId())) {
            return Result.error();
        }
        if (delNotesList != null && delNotesList.length > 0) {
            for (String s : delNotesList) {
                if (Strings.isNotBlank(s)) { //删除物品信息
                    // Each goods row is deleted only when its reid is this record's id, so ids
                    // that belong to other applications match nothing. Blank ids are skipped.
                    baseService.clear("goods", Cnd.where("id", "=", s).and("reid", "=", condolence.getId()));
                }
            }
        }
        if (Strings.isNotBlank(sign)) {
            // A new signature is stored as its own row, and only its id is kept on the record as
            // manager_sign. With no signature sent, manager_sign stays as it was.
            Sys_signature signature = sysSignatureService.insert(new Sys_signature(sign));
            condolence.setManager_sign(signature.getId());
        }
        // Every save resets the state to 2000, whatever state the record was in. updateIgnoreNull
        // then leaves the fields that came in null unchanged in the database.
        condolence.setState_id("2000");
        condolenceService.updateIgnoreNull(condolence);
        return null;
    }

    @At
    @ViReturn
    @RequiresPermissions("fw.condolence.info")
    public Object doDelete(String id) {
        if (!condolenceService.isOwn(id)) {
            return Result.error();
        }
        // The record is fetched before it is deleted because its file list is needed to remove the
        // stored files.
        Condolence condolence = condolenceService.fetch(id);
        vi.deleteSysFiles(condolence.getFiles());
        baseService.clear("goods", Cnd.where("reid", "=", id));
        condolenceService.del(id);
        //删除工作台待办
        List<TodoTask> list = dao.query(TodoTask.class, Cnd.where("bizId", "=", id));
        if (Lang.isNotEmpty(list)) {
            list.forEach(item -> todoTaskInterface.deleteTask(item));
        }
        return null;
    }


    // Expects a data URL of the form prefix,base64 and decodes only the part after the first
    // comma. Input with no comma makes split return one element, and index 1 then throws. The
    // picture is always rendered at 70 by 50 as PNG.
    private PictureRenderData getImg(String base64) throws IOException {
        String base = base64.split(",")[1];
        byte[] bytes = Base64.getDecoder().decode(base);
        return new PictureRenderData(70, 50, ".png", bytes);
    }

    @At
    @Ok("void")
    @RequiresPermissions("fw.condolence.info")
    public void export(String id, HttpServletResponse response) throws Exception {
        if (!condolenceService.isOwn(id)) {
            response.sendError(HttpServletResponse.SC_FORBIDDEN);
            return;
        }
        // findOne's map is also the render model, so every value set into it below becomes a
        // template tag.
        NutMap record = condolenceService.findOne(id);
        String ms = record.getString("manager_sign");
        if (Strings.isNotBlank(ms)) {
            // The signature picture goes under a separate key ms, so manager_sign itself keeps the
            // raw string.
            record.setv("ms", getImg(ms));
        }
        SimpleDateFormat dateFormat = DateUtil.newSimpleFormat("yyyy年MM月dd日");
        //部门会签
        Object ucr = record.get("ucr");
        // Each review slot holds a Review object or is absent. When present, the slot's own key is
        // overwritten with the signature picture, or null if unsigned. Its time and opinion are
        // copied to separate keys. The time is read as yyyy-MM-dd and rewritten in the
        // year-month-day pattern defined above.
        if (ucr != null) {
            Review review = (Review) ucr;
            record.setv("ucr", review.getSign() != null ? getImg(review.getSign()) : null);
            record.setv("ucrTime", dateFormat.format(DateUtil.parse(review.getTime(), "yyyy-MM-dd")));
            record.setv("ucrOpinion", review.getOpinion());
        }
        //财务部审核
        Object fr = record.get("fr");
        if (fr != null) {
            Review review = (Review) fr;
            record.setv("fr", review.getSign() != null ? getImg(review.getSign()) : null);
            record.setv("frTime", dateFormat.format(DateUtil.parse(review.getTime(), "yyyy-MM-dd")));
            record.setv("frOpinion", review.getOpinion());
        }

        // 校工会审批
        Object vcr = record.get("vcr");
        if (vcr != null) {
            Review review = (Review) vcr;
            record.setv("vcr", review.getSign() != null ? getImg(review.getSign()) : null);
            record.setv("vcrTime", dateFormat.format(DateUtil.parse(review.getTime(), "yyyy-MM-dd")));
            record.setv("vcrOpinion", review.getOpinion());
        }
        //执行委员会主任
        Object ecr = record.get("ecr");
        if (ecr != null) {
            Review review = (Review) ecr;
            record.setv("ecr", review.getSign() != null ? getImg(review.getSign()) : null);
            // Unlike the three reviews above, this time is passed to the template as stored,
            // without reformatting.
            record.setv("ecrTime", review.getTime());
            record.setv("ecrOpinion", review.getOpinion());
        }
        HackLoopTableRenderPolicy policy = new HackLoopTableRenderPolicy();
        // Binding the loop-table policy to goods makes the template repeat a table row for each
        // element of the goods list in the record.
        Configure config = Configure.newBuilder().bind("goods", policy).build();

        //钱数转大写
        if (StrUtil.isNotBlank(record.getString("money"))) {
            // money_big is set only when money is non-blank; otherwise that tag stays unset.
            record.setv("money_big", MoneyUtil.toRMBUpper(record.getString("money")));
        }

        // apply_time must parse as yyyy-MM-dd; it is rendered in the same year-month-day pattern.
        String applyTime = DateUtil.parse(record.getString("apply_time"), "yyyy-MM-dd").toString("yyyy年MM月dd日");
        record.setv("applyTime", applyTime);
        String fileName = "示范学院教职工慰问金申请表";
        response.addHeader("Content-Type", "application/octet-stream");
        // The file name's UTF-8 bytes are re-read as ISO-8859-1, so the header carries the raw
        // UTF-8 bytes of the non-ASCII name.
        response.addHeader("Content-Disposition", "attachment; filename=\"" + new String((fileName).getBytes("UTF-8"), "ISO-8859-1") + ".docx\"");
        // The template is read from the classpath; getResourceAsStream returns null when the file
        // is not there.
        InputStream inputStream = Thread.currentThread().getContextClassLoader().getResourceAsStream("docTemplate/condolence/apply.docx");
        // The rendered document is written straight into the response body; the template stream is
        // closed only after rendering returns.
        XWPFTemplate.compile(inputStream, config).render(record, response.getOutputStream());
        inputStream.close();

    }
}
