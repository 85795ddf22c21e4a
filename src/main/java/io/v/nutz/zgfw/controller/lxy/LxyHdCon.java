/*
 * JSON endpoints under /platform/zgfw/lxy/hd that manage lxy_hd records together with their
 * lxy_mefp rows and attached files. Adding or editing a record saves the record first. Each
 * uploaded file then goes to FTP under /zgfw/lxy, and a sys_file row is written whose reid holds
 * the record's id. Deleting a record follows that reid link back to remove the FTP files and
 * sys_file rows, then clears lxy_hd, lxy_bm, lxy_mefp and lxy_grxx rows keyed by the id. Every
 * route needs an authenticated Shiro subject, and the four writing routes also need the
 * zgfw.lxy.hdmange permission.
 */
package io.v.nutz.zgfw.controller.lxy;

import cn.wizzer.framework.base.service.BaseService;

import io.v.nutz.annontation.ViReturn;
import io.v.nutz.base.utils.PageUtil;
import io.v.nutz.dao.CndPlus;
import io.v.nutz.sys.models.Sys_file;
import io.v.nutz.zgfw.model.lxy.Lxy_hd;
import io.v.nutz.zgfw.model.lxy.Lxy_mefp;
import io.v.nutz.zgfw.service.LxyHdService;
import io.v.nutz.zgfw.service.LxyMefpService;

import java.io.IOException;
import java.util.Date;
import java.util.List;

import org.apache.commons.io.FilenameUtils;
import org.apache.shiro.authz.annotation.RequiresAuthentication;
import org.apache.shiro.authz.annotation.RequiresPermissions;
import org.nutz.boot.starter.ftp.FtpService;
import org.nutz.dao.Cnd;
import org.nutz.dao.Sqls;
import org.nutz.dao.entity.Record;
import org.nutz.dao.sql.Sql;
import org.nutz.ioc.loader.annotation.Inject;
import org.nutz.ioc.loader.annotation.IocBean;
import org.nutz.lang.Lang;
import org.nutz.lang.Strings;
import org.nutz.lang.random.R;
import org.nutz.mvc.annotation.AdaptBy;
import org.nutz.mvc.annotation.At;
import org.nutz.mvc.annotation.Ok;
import org.nutz.mvc.annotation.POST;
import org.nutz.mvc.annotation.Param;
import org.nutz.mvc.upload.TempFile;
import org.nutz.mvc.upload.UploadAdaptor;

@At("/platform/zgfw/lxy/hd")
@Ok("json")
@IocBean
@RequiresAuthentication
public class LxyHdCon {
    // 页面可查询、排序的列
    private static final String[] COLUMNS = {"name"};

    @Inject
    private LxyHdService lxyHdService;


    @Inject
    private FtpService ftpService;

    @Inject
    private BaseService baseService;

    @Inject
    private LxyMefpService lxyMefpService;

    /**
     * Only renders the beetl page and loads no data; the page fetches its rows through pageData.
     */
    @At("")
    @Ok("beetl:/platform/zgfw/lxy/HdMange.html")
    @RequiresPermissions("zgfw.lxy.hdmange")
    public void index() {
    }


    /**
     * Builds a condition on lxy_hd and pages it through lxyHdService. Both hdcd and pastQuota are
     * compared against id, so when both are given they must name the same record.
     */
    @At
    @ViReturn
    public Object pageData(String hdcd,String pastQuota,Integer year,String searchName,String searchKeyword,int pageNumber,int pageSize,String pageOrderName, String pageOrderBy) {
        CndPlus cnd = CndPlus.create();
        cnd.andExcludeEmpty("YEAR(hdcjsj)", "=", year);
        cnd.andExcludeEmpty("id", "=", hdcd);
        cnd.andExcludeEmpty("id", "=", pastQuota);
        // The keyword search applies only when the column name and the keyword are both non-blank
        // and the column is whitelisted. Otherwise the search is dropped silently and no error is
        // returned.
        if (Strings.isNotBlank(searchName) && Strings.isNotBlank(searchKeyword) && Lang.contains(COLUMNS, searchName)) {
            cnd.where().andLike(searchName, searchKeyword);
        }
        if (Strings.isNotBlank(pageOrderName) && Lang.contains(COLUMNS, pageOrderName)) {
            cnd.orderBy(pageOrderName, PageUtil.getOrder(pageOrderBy));
        } else {
            cnd.desc("hdcjsj");
        }
        return lxyHdService.listPage(pageNumber,pageSize, cnd);
    }

    /**
     * A multipart request is parsed by UploadAdaptor using the ioc bean fileUpload. The steps are
     * not wrapped in a transaction, so if an upload throws IOException, the rows inserted before
     * it stay in the database.
     */
    @At
    @POST
    @AdaptBy(type = UploadAdaptor.class, args = "ioc:fileUpload")
    @ViReturn
    @RequiresPermissions("zgfw.lxy.hdmange")
    public Object doAdd(Lxy_hd hd, @Param("files")TempFile[] files , Lxy_mefp[] mefp) throws IOException {
        // The creation time is set on the server, overriding any value the client sent. pageData
        // later filters and sorts on this value.
        hd.setHdcjsj(new Date());
        // The id of the inserted record is needed below as hdid for each lxy_mefp row and as reid
        // for each sys_file row, so the insert must come first.
        hd = lxyHdService.insert(hd);
        for (Lxy_mefp lxyMefp : mefp) {
            lxyMefp.setHdid(hd.getId());
            // A missing number is stored as 0 rather than null.
            lxyMefp.setNumber(lxyMefp.getNumber() == null? 0: lxyMefp.getNumber());
            lxyMefpService.insert(lxyMefp);
        }
        for (TempFile file : files) {
            // The stored name is a fresh random UU32 plus the lower-cased extension of the
            // submitted name. For example, "Plan.PDF" becomes "<rid>.pdf". A name without an
            // extension gives a suffix of just ".". The original name survives only in
            // sys_file.filename.
            String rid = R.UU32();
            String suffixName = "." + FilenameUtils.getExtension(file.getSubmittedFileName()).toLowerCase();
            String savepath = "/zgfw/lxy";
            ftpService.upload(savepath, rid + suffixName, file.getInputStream());
            Sys_file sys_file = new Sys_file();
            // The sys_file id is a second random value, separate from rid, so the row id and the
            // stored file name never match.
            sys_file.setId(R.UU32());
            sys_file.setReid(hd.getId());
            sys_file.setFilename(file.getSubmittedFileName());
            sys_file.setFilepath(savepath+ "/" + rid + suffixName);
            baseService.insert("sys_file", org.nutz.dao.Chain.from(sys_file));
        }
        return null;
    }
    /**
     * For each element, only the number column of the lxy_mefp rows that match both ghid and hdid
     * is updated. When no row matches, nothing is changed and no row is inserted.
     */
    @At
    @ViReturn
    @RequiresPermissions("zgfw.lxy.hdmange")
    public Object doEditMefp(Lxy_mefp[] mefp) {
        for (Lxy_mefp lxyMefp : mefp) {
            baseService.dao().update("lxy_mefp", org.nutz.dao.Chain.make("number",lxyMefp.getNumber()), org.nutz.dao.Cnd.where("ghid","=",lxyMefp.getGhid()).and("hdid","=", lxyMefp.getHdid()));
        }
        return null;
    }

    @At
    @POST
    @AdaptBy(type = UploadAdaptor.class, args = "ioc:fileUpload")
    @ViReturn
    @RequiresPermissions("zgfw.lxy.hdmange")
    public Object doEdit(Lxy_hd hd, @Param("files")TempFile[] files , String[] delFiles) throws IOException {
        // Fields left null in hd keep their stored values. This is also why hdcjsj, which only
        // doAdd sets, is not reset on edit.
        lxyHdService.updateIgnoreNull(hd);
        for (TempFile file : files) {
            String rid = R.UU32();
            String suffixName = "." + FilenameUtils.getExtension(file.getSubmittedFileName()).toLowerCase();
            String savepath = "/zgfw/lxy";
            ftpService.upload(savepath, rid + suffixName, file.getInputStream());
            Sys_file sys_file = new Sys_file();
            sys_file.setId(R.UU32());
            sys_file.setReid(hd.getId());
            sys_file.setFilename(file.getSubmittedFileName());
            sys_file.setFilepath(savepath+ "/" + rid + suffixName);
            baseService.insert("sys_file", org.nutz.dao.Chain.from(sys_file));
        }
        if (delFiles != null) {
            for (String s : delFiles) {
                // A file is removed only if it is attached to this same record through reid.
                // Unknown ids, or ids attached to another record, are skipped. The FTP file is
                // deleted before its row, while the stored path is still at hand.
                Sys_file file = baseService.dao().fetch(Sys_file.class, org.nutz.dao.Cnd.where("id","=",s).and("reid","=",hd.getId()));
                if (file == null) {
                    continue;
                }
                ftpService.delete(file.getFilepath());
                baseService.dao().delete(Sys_file.class,s);
            }
        }
        return null;
    }

    @At
    @ViReturn
    @RequiresPermissions("zgfw.lxy.hdmange")
    public Object delete(String id) {
        // The sys_file rows are read first because their filepath values are the only record of
        // where the FTP files live.
        List<Record> files = baseService.dao().query("sys_file", Cnd.where("reid", "=", id));
        files.forEach(file -> {
            ftpService.delete(file.getString("filepath"));
            baseService.dao().delete(Sys_file.class,file.getString("id"));
        });
        // These four clears run as separate statements with no surrounding transaction.
        baseService.dao().clear("lxy_hd", Cnd.where("id", "=", id));
        baseService.dao().clear("lxy_bm", Cnd.where("hdid", "=", id));
        baseService.dao().clear("lxy_mefp", Cnd.where("hdid", "=", id));
        baseService.dao().clear("lxy_grxx", Cnd.where("hdid", "=", id));
        return null;
    }

    @At
    @ViReturn
    public Object getPastQuota(String pastQuota) {
        // Returns ghid, number and unionname for every lxy_mefp row of the given hdid. The LEFT
        // JOIN keeps rows that have no matching sys_union, with unionname left null. The value is
        // escaped before it is concatenated.
        return lxyMefpService.list(Sqls.create("SELECT fp.ghid,fp.number,un.unionname FROM lxy_mefp fp LEFT JOIN sys_union un ON fp.ghid = un.id WHERE hdid = '"+Sqls.escapeSqlFieldValue(pastQuota)+"'"));
    }

    @At
    @ViReturn
    public Object getUnions() {
        // Returns one row per sys_union. memberCount counts the joined user rows whose member
        // equals 1; for example, users with member 1, 1 and 0 give 2. A union with no users still
        // appears, because the LEFT JOIN yields one row with a NULL member, which the CASE turns
        // into 0.
        Sql sql = Sqls.create("SELECT\n" +
                "\tgh.*,\n" +
                "\tsum( CASE WHEN u.member = 1 THEN 1 ELSE 0 END ) memberCount\n" +
                "FROM\n" +
                "\tsys_union gh\n" +
                "\tLEFT JOIN `user` u ON u.unionid = gh.id\n" +
                "\tGROUP BY gh.id\n");
        return lxyHdService.list(sql);
    }
}
