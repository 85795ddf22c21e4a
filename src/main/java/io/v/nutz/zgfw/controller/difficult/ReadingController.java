/*
 * Serves the read-only side of hardship-assistance applications: a filtered page list,
 * single-record lookup, Word downloads of one application, a zip bundling its attachments with the
 * generated form, and a Word summary of approved applications. Every list query and every
 * per-record action applies the same role rule: the admin roles see all, gh01/H04 see their own
 * union, and H01 sees records where they are applicant or beneficiary. pageData builds that rule
 * as SQL, and canRead checks it against a fetched record. Each export fills a docx template from
 * classpath docTemplate/difficulty with poi-tl, passing a Record or NutMap whose keys match the
 * template tags.
 */
package io.v.nutz.zgfw.controller.difficult;

import cn.hutool.core.date.DateUtil;
import cn.wizzer.framework.base.Result;

import com.deepoove.poi.XWPFTemplate;
import com.deepoove.poi.config.Configure;
import com.deepoove.poi.data.PictureRenderData;
import com.deepoove.poi.policy.HackLoopTableRenderPolicy;

import io.v.nutz.annontation.ViReturn;
import io.v.nutz.base.service.BaseService;
import io.v.nutz.base.utils.Vi;
import io.v.nutz.dao.CndPlus;
import io.v.nutz.modules.models.Audit;
import io.v.nutz.modules.models.PageForm;
import io.v.nutz.sys.models.Sys_file;
import io.v.nutz.sys.models.Sys_signature;
import io.v.nutz.sys.models.Sys_union;
import io.v.nutz.sys.models.Sys_user;
import io.v.nutz.sys.services.SysUnionService;
import io.v.nutz.sys.services.SysUserService;
import io.v.nutz.util.MoneyUtil;
import io.v.nutz.web.commons.base.Globals;
import io.v.nutz.web.commons.utils.FileUtil;
import io.v.nutz.web.commons.utils.ShiroUtil;
import io.v.nutz.zgfw.model.difficult.Zgfw_knbf;
import io.v.nutz.zgfw.service.ZgfwKnbfJtcyService;
import io.v.nutz.zgfw.service.ZgfwKnbfService;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;
import org.apache.shiro.authz.annotation.RequiresPermissions;
import org.nutz.boot.starter.ftp.FtpService;
import org.nutz.dao.Cnd;
import org.nutz.dao.Sqls;
import org.nutz.dao.entity.Record;
import org.nutz.dao.sql.Sql;
import org.nutz.dao.util.cri.SqlExpressionGroup;
import org.nutz.ioc.loader.annotation.Inject;
import org.nutz.ioc.loader.annotation.IocBean;
import org.nutz.lang.Strings;
import org.nutz.lang.random.R;
import org.nutz.lang.util.NutMap;
import org.nutz.mvc.annotation.At;
import org.nutz.mvc.annotation.Ok;

@IocBean
@Ok("json")
@At("/platform/fw/difficulty/reading")
public class ReadingController {

    @Inject
    private ZgfwKnbfService zgfwKnbfService;

    @Inject
    private FtpService ftpService;

    @Inject
    private SysUserService sysUserService;

    @Inject
    private SysUnionService sysUnionService;

    @Inject
    private BaseService baseService;

    @Inject
    private Vi vi;

    @Inject
    private ZgfwKnbfJtcyService zgfwKnbfJtcyService;

    @At("")
    @Ok("beetl:/platform/zgfw/difficulty/reading.html")
    @RequiresPermissions("difficulty.reading")
    public void index() {

    }


    /**
     * The date range applies only when exactly two bounds are sent, and both ends are inclusive.
     * Year, unit and union filtering is left to the service.
     */
    @At
    @ViReturn
    @RequiresPermissions("difficulty.reading")
    public Object pageData(String[] dateRange,Integer year, String unitId, String unionId, PageForm page) {
        CndPlus cnd = CndPlus.create();

        // The role conditions are OR-ed inside one group and then AND-ed onto the rest. A user
        // holding both gh01 and H01 therefore sees their union's records plus their own.
        if (!ShiroUtil.hasAnyRoles("sysadmin,A06,wyh03,wyh02")) {
            SqlExpressionGroup group = new SqlExpressionGroup();
            if (ShiroUtil.hasAnyRoles("gh01,H04")) {
                group.or("sqr.unionid", "=", vi.getUnionId());
            }
            if (ShiroUtil.hasRole("H01")) {
                group.or("sq.sqr", "=", ShiroUtil.getPrincipalProperty("id").toString());
                group.or("sq.bbzrusername", "=", ShiroUtil.getPrincipalProperty("id").toString());
            }
          cnd.and(group);
        }

        if (dateRange != null && dateRange.length == 2) {
            cnd.and("sq.sqsj", ">=", dateRange[0]);
            cnd.and("sq.sqsj", "<=", dateRange[1]);
        }
        return zgfwKnbfService.pageData(cnd, page, year, unitId, unionId);
    }

    @At
    @ViReturn
    @RequiresPermissions("difficulty.reading")
    public Object findOne(String id) {
        // A missing id gives null, and canRead turns that into an error result instead of an
        // exception.
        Record record = zgfwKnbfService.findOne(id);
        if (!canRead(record)) {
            return Result.error();
        }
        return record;
    }

    @At
    @ViReturn
    @Ok("void")
    @RequiresPermissions("difficulty.reading")
    public void doExport(String id, HttpServletResponse response) throws Exception {

        // The access check runs before anything is written to the response, so a denied caller
        // gets a plain 403 with no partial document.
        Record record = zgfwKnbfService.findOne(id);
        if (!canRead(record)) {
            response.sendError(HttpServletResponse.SC_FORBIDDEN);
            return;
        }

        Object upa = record.get("upa");
        if (upa != null) {
            // The upa and sua entries are cast straight to Audit, so the service must put Audit
            // objects under these keys. A null signature leaves the image tag empty.
            Audit audit = (Audit) upa;
            record.set("upaimg", audit.getAuditSign() != null ? getImg(audit.getAuditSign()) : null);
        }
        Object sua = record.get("sua");
        if (sua != null) {
            Audit audit = (Audit) sua;
            record.set("suaimg", audit.getAuditSign() != null ? getImg(audit.getAuditSign()) : null);
        }


        //慰问补助金额大写
        record.set("subsidy_amount_big", MoneyUtil.toRMBUpper(record.getString("xghbzje")));


        // 金额以分计，角、分两位取自小数部分
        long price = Strings.isBlank(record.getString("xghbzje")) ? 0 : Math.round(Double.parseDouble(record.getString("xghbzje").trim()) * 100);

        // xghbzje is turned into whole cents first, so rounding happens once. For example,
        // "1234.56" gives price 123456, money_int 1234 and money_decimal 56. A blank amount gives
        // 0.
        int money_int = (int) (price / 100);

        int money_decimal = (int) (price % 100);

        //数字转金额格式，逐个渲染
        record.set("one", money_int >= 1000000 ? (money_int / 1000000) % 10 : null);
        record.set("two", money_int >= 100000 ? (money_int / 100000) % 10 : null);
        record.set("three", money_int >= 10000 ? (money_int / 10000) % 10 : null);

        record.set("four", money_int >= 1000 ? ((money_int / 1000 % 10)) : null);
        record.set("five", money_int >= 100 ? ((money_int / 100 % 10)) : null);
        record.set("six", money_int >= 10 ? ((money_int / 10) % 10) : null);
        record.set("seven", money_int >= 1 ? money_int % 10 : null);


        // The jiao and fen slots are always filled, even when zero. For 56 they give eight=5 and
        // nine=6, and for 0.5 yuan they give eight=5 and nine=0.
        record.set("eight", money_decimal / 10);
        record.set("nine", money_decimal % 10);

        // Only bzlx 1 and 2 are named; any other value leaves bzlx_name unset and that tag renders
        // empty.
        if (record.getInt("sq_bzlx") == 1) {
            record.set("bzlx_name", "日常补助慰问");
        } else if (record.getInt("sq_bzlx") == 2) {
            record.set("bzlx_name", "“元旦、春节”困难补助慰问");
        }

        Configure config = Configure.newBuilder()
                .build();
        String fileName = "困难帮扶报销表";
        InputStream inputStream = Thread.currentThread().getContextClassLoader().getResourceAsStream("docTemplate/difficulty/reimbursement.docx");
        response.addHeader("Content-Type", "application/octet-stream");
        // The UTF-8 bytes of the Chinese name are re-read as ISO-8859-1 so the header carries the
        // raw UTF-8 bytes unchanged, and clients that read them as UTF-8 show the name correctly.
        response.addHeader("Content-Disposition", "attachment; filename=\"" + new String(fileName.getBytes("UTF-8"), "ISO-8859-1") + ".docx\"");

        XWPFTemplate
                .compile(inputStream, config)
                .render(record, response.getOutputStream());

        // The template stream is closed only after render has written the whole document to the
        // response.
        inputStream.close();
    }


    //这个是直接导出的
    @At
    @Ok("void")
    @RequiresPermissions("difficulty.reading")
    public void export(String id, HttpServletResponse response) throws Exception {
        // The record is fetched here only to pick the file name and check access; exportForm
        // fetches it again to fill the template.
        Record record = zgfwKnbfService.findOne(id);
        if (!canRead(record)) {
            response.sendError(HttpServletResponse.SC_FORBIDDEN);
            return;
        }
        String fileName;
        String gxName = Globals.MyConfig.getString("GxName");
        // sq_knlx chooses the document title, with "1" for hospitalisation, "3" for bereavement
        // and anything else for a general subsidy. exportForm uses the same three-way split to
        // choose the template, so the two must stay in step.
        if (record.getString("sq_knlx").equals("1"))
            fileName = gxName + "在职工会会员生病住院补助备案表";
        else if (record.getString("sq_knlx").equals("3"))
            fileName = gxName + "在职工会会员去世慰问金备案表";
        else
            fileName = gxName + "困难补助（慰问）金申报表";
        response.addHeader("Content-Type", "application/octet-stream");
        response.addHeader("Content-Disposition", "attachment; filename=\"" + new String(fileName.getBytes("UTF-8"), "ISO-8859-1") + ".docx\"");
        exportForm(id, response.getOutputStream());
    }

    /**
     * Renders the form for one application into any stream, not just the HTTP response, which lets
     * downloadAnnex write it into the zip folder. No access check happens here; callers must run
     * canRead first.
     */
    private void exportForm(String id, OutputStream outputStream) throws Exception {
        Record record = zgfwKnbfService.findOne(id);


        // Family members are linked by sqid and read with a bound parameter.
        List<Record> recordList = zgfwKnbfJtcyService.list(Sqls.create("select * from zgfw_knbf_jtcy where sqid = @id").setParam("id", id));

        // The hack-loop policy bound to familyList repeats one table row per family member.
        // familyList is only set when members exist, and otherwise the tag gets no data.
        HackLoopTableRenderPolicy policy = new HackLoopTableRenderPolicy();
        Configure config = Configure.newBuilder()
                .bind("familyList", policy)
                .build();
        if (!recordList.isEmpty())
            record.set("familyList", recordList);
        if (record.getInt("sq_bzlx") == 1) {
            record.set("bzlx_name", "日常补助慰问");
        } else if (record.getInt("sq_bzlx") == 2) {
            record.set("bzlx_name", "“元旦、春节”困难补助慰问");
        }

        Object app = record.get("app");
        if (app != null) {
            Sys_signature signature = (Sys_signature) app;
            // The applicant signature is embedded only when its data is non-blank, and getImg
            // expects a data URL with a comma before the Base64 part.
            if (Strings.isNotBlank(signature.getData()))
                record.set("appimg", signature.getData() != null ? getImg(signature.getData()) : null);
        }

        //经办人
        Object upa = record.get("upa");
        if (upa != null) {
            Audit audit = (Audit) upa;
            record.set("upaimg", audit.getAuditSign() != null ? getImg(audit.getAuditSign()) : null);
            // Audit times are formatted as dates only, without a time of day.
            record.set("upaTime", audit.getAuditTime() != null ? DateUtil.formatDate(audit.getAuditTime()) : null);
            record.set("upaOpinion", audit.getAuditOpinion());
        }

        //工会主席
        Object sma = record.get("sma");
        if (sma != null) {
            Audit audit = (Audit) sma;
            record.set("smaimg", audit.getAuditSign() != null ? getImg(audit.getAuditSign()) : null);
            record.set("smaTime", audit.getAuditTime() != null ? DateUtil.formatDate(audit.getAuditTime()) : null);
            record.set("smaOpinion", audit.getAuditOpinion());
        }


        //补助金额大写

        if (Strings.isNotBlank(record.getString("xghbzje"))) {
            record.set("subsidy_amount_big", MoneyUtil.toRMBUpper(record.getString("xghbzje")));
        }


        InputStream inputStream;
        if (record.getString("sq_knlx").equals("1"))
            inputStream = Thread.currentThread().getContextClassLoader().getResourceAsStream("docTemplate/difficulty/sick.docx");
        else if (record.getString("sq_knlx").equals("3"))
            inputStream = Thread.currentThread().getContextClassLoader().getResourceAsStream("docTemplate/difficulty/die.docx");
        else
            inputStream = Thread.currentThread().getContextClassLoader().getResourceAsStream("docTemplate/difficulty/subsidy.docx");

        XWPFTemplate
                .compile(inputStream, config)
                .render(record, outputStream);

        inputStream.close();
    }

    @At
    @ViReturn
    @Ok("void")
    @RequiresPermissions("difficulty.reading")
    public void downloadAnnex(String id, HttpServletResponse response) throws Exception {
        // The access check runs before response.reset(), so a denied request returns 403 without
        // disturbing the headers.
        if (!canRead(zgfwKnbfService.findOne(id))) {
            response.sendError(HttpServletResponse.SC_FORBIDDEN);
            return;
        }
        response.reset();
        response.setContentType("application/x-msdownload;charset=utf-8");

        String fileName = "";
        // The folder name and the later zip name are built from the beneficiary's union name, when
        // the beneficiary's unit has one, followed by the beneficiary's username. For example, a
        // result is "UnionA-Zhang", or just "Zhang" when there is no union.
        Zgfw_knbf zgfwKnbf = zgfwKnbfService.fetch(id);
        // 获取机构名称
        Sys_user user = sysUserService.fetchLinks(sysUserService.fetch(zgfwKnbf.getBbzrusername()), "unit");
        if (user.getUnit() != null && Strings.isNotBlank(user.getUnit().getUnionid())) {
            Sys_union union = sysUnionService.fetch(user.getUnit().getUnionid());
            fileName += union.getUnionname() + "-";
        }
        fileName += user.getUsername();

        List<Sys_file> files = zgfwKnbf.getFiles();

        // A random UU32 directory keeps concurrent downloads from sharing files. The inner folder
        // named after the person becomes the top-level folder inside the zip.
        String tmpPath = "tmp/" + R.UU32();
        File tmpDir = new File(tmpPath + "/" + fileName);
        tmpDir.mkdirs();

        if (files != null) {
            // Each attachment is copied from FTP under its stored file name, so two attachments
            // with the same name overwrite each other in the folder.
            for (Sys_file file : files) {
                FileOutputStream outputStream = new FileOutputStream(tmpDir.getPath() + "/" + file.getFilename());
                ftpService.download(file.getFilepath(), outputStream);
                outputStream.close();
            }
        }

        // The generated form is written into the same folder before compression, so it ends up in
        // the zip next to the attachments.
        FileOutputStream outputStream = new FileOutputStream(tmpDir.getPath() + "/" + "职工慰问报销审批单.docx");
        exportForm(id, outputStream);
        outputStream.close();

        String aimsDir = "zipTmp/" + R.UU32();
        String aimsName = fileName + ".zip";
        String aimsPath = aimsDir + "/" + aimsName;
        FileUtil.compressToZip(tmpDir.getPath(), aimsDir, aimsName);
        // This header URL-encodes the zip name, unlike the ISO-8859-1 re-encoding used by the
        // other downloads.
        response.setHeader("content-disposition", "attachment;filename=" + URLEncoder.encode(aimsName, "UTF-8"));
        File aimsFile = new File(aimsPath);
        FileInputStream inputStream = new FileInputStream(aimsFile);
        IOUtils.copy(inputStream, response.getOutputStream());
        inputStream.close();
        // Cleanup runs after the zip has been copied to the client, and it removes both the source
        // folder and the zip directory.
        aimsFile.delete();
        FileUtil.deleteDir(new File(tmpPath));
        FileUtil.deleteDir(new File(aimsDir));
    }

    @At
    @ViReturn
    @Ok("void")
    @RequiresPermissions("difficulty.reading")
    public void doExcel(Integer year, String[] dateRange, String unionId, String unitId, HttpServletResponse response) throws IOException {
        NutMap data = NutMap.NEW();

        // $condition is replaced by the Cnd below, which supplies the WHERE and ORDER BY after the
        // user join.
        Sql sql = Sqls.create("SELECT\n" +
                "\tsu.username,\n" +
                " \tsu.loginname,\n" +
                " \tsu.unitname,\n" +
                " \tsu.unionname,\n" +
                " \tsu.sex,\n" +
                " \tsu.jobTitle,\n" +
                " \tbf.zyzkyybz,\n" +
                " \tbf.xghbzje,\n" +
                " \tbf.yhkh,\n" +
                " \tbf.lxfs,\n" +
                " \tbf.apply_reason\n" +
                "FROM\n" +
                "\tzgfw_knbf bf\n" +
                "\tLEFT JOIN `user` su ON su.id = bf.bbzrusername $condition\n");

        // Only status 500 is summarised, which is the value both review controllers set on final
        // approval.
        Cnd cnd = Cnd.where("bf.zt", "=", 500);
        if (dateRange != null && dateRange.length == 2) {
            cnd.and("bf.sqsj", ">=", dateRange[0]);
            cnd.and("bf.sqsj", "<=", dateRange[1]);
        }
        // The admin roles get no union restriction and no union label. gh01/H04 are limited to
        // their own union and labelled as department union chair, and other roles are labelled as
        // the school union.
        if (!ShiroUtil.hasAnyRoles("sysadmin,A06,wyh03,wyh02")) {
            if (ShiroUtil.hasAnyRoles("gh01,H04")) {
                cnd.andEX("su.unionid", "=", vi.getUnionId());
                data.setv("union","部门工会主席");

            } else {
                data.setv("union","校工会");
            }
        }
        // andEX drops a condition whose value is null or empty, so unset request filters are
        // ignored.
        cnd.andEX("su.unionid", "=", unionId);
        cnd.andEX("su.unitid", "=", unitId);
        // Rows are sorted by union, then unit, then application time, matching the grouping on the
        // summary sheet.
        cnd.asc("su.unionname");
        cnd.asc("su.unitname");
        cnd.asc("bf.sqsj");

        sql.setCondition(cnd);
        List<NutMap> list = sysUserService.listMap(sql);

        AtomicInteger index = new AtomicInteger(1);

        // A 1-based row number is attached to each map for the template's index column.
        list.forEach(v -> {
            v.put("index", index.get());
            index.getAndIncrement();
        });

        data.setv("exportDate", io.v.nutz.base.utils.DateUtil.getDate());
        data.setv("knbf", list);
        HackLoopTableRenderPolicy policy = new HackLoopTableRenderPolicy();

        // table表格填充
        Configure config = Configure.newBuilder()
                .bind("knbf", policy)
                .build();

        response.addHeader("Content-Type", "application/octet-stream");
        response.addHeader("Content-Disposition", "attachment; filename=\"" +
                new String("部门工会教职工困难补助申报汇总表".getBytes(StandardCharsets.UTF_8), StandardCharsets.ISO_8859_1) + ".docx\"");
        InputStream inputStream = Thread.currentThread().getContextClassLoader().getResourceAsStream("docTemplate/difficulty/knbf_summary.docx");
        assert inputStream != null;
        XWPFTemplate.compile(inputStream, config).render(data, response.getOutputStream());

        inputStream.close();
    }

    @At
    @ViReturn
    public void doWholeExcel() {

    }


    /**
     * Takes the Base64 text after the first comma of a data URL, for example
     * "data:image/png;base64,...", and renders it as a 70×30 picture. A string with no comma
     * throws ArrayIndexOutOfBoundsException.
     */
    private PictureRenderData getImg(String base64) throws IOException {
        String s = base64.split(",")[1];
        byte[] bytes = Base64.getDecoder().decode(s);
        return new PictureRenderData(70, 30, ".png", bytes);
    }

    /**
     * 与列表同一规则：该申请是否在本人可查范围内
     */
    private boolean canRead(Record record) {
        if (record == null) {
            return false;
        }
        // Mirrors the filter built in pageData, so that an id obtained outside the user's list
        // cannot be read or exported. sqr_unionid here corresponds to sqr.unionid in the list
        // query.
        if (ShiroUtil.hasAnyRoles("sysadmin,A06,wyh03,wyh02")) {
            return true;
        }
        // A user with none of the listed roles gets false for every record.
        String me = ShiroUtil.getPrincipalProperty("id").toString();
        return ShiroUtil.hasAnyRoles("gh01,H04") && Strings.equals(record.getString("sqr_unionid"), vi.getUnionId())
                || ShiroUtil.hasRole("H01") && (me.equals(record.getString("sqr")) || me.equals(record.getString("bbzrusername")));
    }

    private String none2str(String s) {
        if (Strings.isBlank(s))
            return "";
        return s;
    }


}
