/*
 * Submission endpoint for fw_knbf applications. doAdd parses the JSON form field into Fw_knbf and
 * fills in a new id, the submitter, the time and state 1. It inserts the row, then uploads each
 * attached file over FTP under /knbf/ and records a sys_file row whose reid is the application id.
 * The application is inserted before any file, so a failure during upload leaves the row and any
 * earlier files saved while the response is an error.
 */
package io.v.nutz.zgfw.controller.knbf;

import cn.wizzer.framework.base.Result;
import cn.wizzer.framework.base.service.BaseService;

import io.v.nutz.base.utils.DateUtil;
import io.v.nutz.web.commons.utils.ShiroUtil;
import io.v.nutz.zgfw.model.knbf.Fw_knbf;

import org.apache.shiro.authz.annotation.RequiresPermissions;
import org.nutz.boot.starter.ftp.FtpService;
import org.nutz.dao.Chain;
import org.nutz.ioc.loader.annotation.Inject;
import org.nutz.ioc.loader.annotation.IocBean;
import org.nutz.json.Json;
import org.nutz.lang.random.R;
import org.nutz.mvc.annotation.AdaptBy;
import org.nutz.mvc.annotation.At;
import org.nutz.mvc.annotation.Ok;
import org.nutz.mvc.annotation.POST;
import org.nutz.mvc.annotation.Param;
import org.nutz.mvc.upload.TempFile;
import org.nutz.mvc.upload.UploadAdaptor;

@IocBean
@At("/platform/zgfw/knbfsq")
@Ok("json:full")
public class KnbfSqController {

    @Inject
    private BaseService baseService;

    @Inject
    private FtpService ftpService;

    @At("")
    @Ok("re")
    @RequiresPermissions("sys.zgfw.knbfsq")
    public String index(){
        return "beetl:/platform/zgfw/knbf/sq.html";
    }


    @At
    @RequiresPermissions("sys.zgfw.knbfsq")
    @AdaptBy(type = UploadAdaptor.class,args="ioc:fileUpload")
    @POST
    public Object doAdd(@Param("file")TempFile[] tempFiles, @Param("sqxx") String sqxx){
        try {
            Fw_knbf knbf = Json.fromJson(Fw_knbf.class, sqxx);
            // The same id becomes reid on every sys_file row, which is how the detail view finds
            // the attachments.
            String sqid = R.UU32();
            knbf.setSq_id(sqid);
            // sq_dsqr is always the logged-in user; sq_sqr comes from the posted JSON.
            knbf.setSq_dsqr(ShiroUtil.getPrincipalProperty("id").toString());
            knbf.setSq_sqsj(DateUtil.getDate());
            // State 1 is the first of the states that the review list shows for lx=1.
            knbf.setSq_sqzt(1);
            baseService.insert("fw_knbf",Chain.from(knbf));
            if (tempFiles != null) {
                for (TempFile file : tempFiles) {
                    String submittedFileName = file.getSubmittedFileName();
                    // The stored name is the millisecond clock plus the original extension, for
                    // example 1234 and "证明.pdf" give "1234.pdf". A name without a dot makes
                    // substring(-1) throw.
                    String filename = System.currentTimeMillis() + submittedFileName.substring(submittedFileName.lastIndexOf("."));
                    String filepath = "/knbf/";
                    ftpService.upload(filepath, filename, file.getInputStream());
                    Chain fileChain = Chain.make("id", R.UU32()).add("reid", sqid)
                            .add("filename", filename).add("filepath", filepath + filename);
                    baseService.insert("sys_file", fileChain);
                }
            }
            return Result.success();
        } catch (Exception e) {
            // Parse, insert and upload failures all end here without logging.
            return Result.error();
        }
    }
}
