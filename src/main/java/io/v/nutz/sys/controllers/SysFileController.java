/*
 * Accepts a multipart file through the fileUpload adaptor, stores it on FTP in a folder for the
 * current day under a random name, and returns the original name and the stored path.
 */
package io.v.nutz.sys.controllers;

import cn.wizzer.framework.base.Result;
import org.apache.shiro.authz.annotation.RequiresAuthentication;
import org.nutz.boot.starter.ftp.FtpService;
import org.nutz.ioc.loader.annotation.Inject;
import org.nutz.ioc.loader.annotation.IocBean;
import org.nutz.lang.Files;
import org.nutz.lang.Times;
import org.nutz.lang.random.R;
import org.nutz.lang.util.NutMap;
import org.nutz.mvc.annotation.*;
import org.nutz.mvc.impl.AdaptorErrorContext;
import org.nutz.mvc.upload.TempFile;
import org.nutz.mvc.upload.UploadAdaptor;

import java.io.IOException;
import java.io.InputStream;
import java.util.Date;

/** 附件上传到 FTP，返回 filename、filepath 供表单随后提交 */
@IocBean
@At("/platform/file")
@Ok("json")
@RequiresAuthentication
public class SysFileController {
    @Inject
    private FtpService ftpService;

    @At
    @POST
    @AdaptBy(type = UploadAdaptor.class, args = "ioc:fileUpload")
    public Object upload(@Param("file") TempFile file, AdaptorErrorContext err) throws IOException {
        // A missing file and any adaptor error, such as a failed multipart parse, both end in the
        // same empty-file error.
        if (file == null || err != null && err.getAdaptorErr() != null) {
            return Result.error("文件为空！");
        }
        String dir = "/upload/" + Times.format("yyyyMMdd", new Date());
        // Only the lowercased extension of the submitted name is kept. For example, Report.PDF
        // becomes a random base plus .pdf in the current day's yyyyMMdd folder, so two uploads
        // with the same name get different stored names.
        String name = R.UU32() + "." + Files.getSuffixName(file.getSubmittedFileName()).toLowerCase();
        try (InputStream in = file.getInputStream()) {
            // A false result from the FTP service becomes an error Result; try-with-resources
            // closes the stream either way.
            if (!ftpService.upload(dir, name, in)) {
                return Result.error("上传失败");
            }
        }
        return Result.success().addData(NutMap.NEW().setv("filename", file.getSubmittedFileName())
                .setv("filepath", dir + "/" + name));
    }
}
