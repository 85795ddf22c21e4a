/*
 * Imports historical hardship-assistance records. A user downloads the classpath template from
 * downLoadTemp and fills it in. getRow then parses the uploaded first sheet into row maps, keeping
 * only rows whose login name matches a sys_user. write takes an array of records back, stamps one
 * application time sqsj on all of them and inserts each with zt 600. doAdd inserts a single record
 * with the same fixed values, and queryUser searches users by name or login for manual entry.
 * sysUserService and getFghIdStr are inherited from ZgfwUtil.
 */
package io.v.nutz.zgfw.controller.difficult;

import cn.wizzer.framework.base.Result;

import io.v.nutz.web.commons.utils.ShiroUtil;
import io.v.nutz.zgfw.model.difficult.Zgfw_knbf;
import io.v.nutz.zgfw.service.ZgfwKnbfJtcyService;
import io.v.nutz.zgfw.service.ZgfwKnbfService;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletResponse;

import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.apache.shiro.authz.annotation.RequiresPermissions;
import org.nutz.dao.Cnd;
import org.nutz.dao.Sqls;
import org.nutz.dao.entity.Record;
import org.nutz.dao.sql.Sql;
import org.nutz.dao.util.cri.SqlExpressionGroup;
import org.nutz.ioc.loader.annotation.Inject;
import org.nutz.ioc.loader.annotation.IocBean;
import org.nutz.lang.Strings;
import org.nutz.lang.util.NutMap;
import org.nutz.mvc.annotation.AdaptBy;
import org.nutz.mvc.annotation.At;
import org.nutz.mvc.annotation.Ok;
import org.nutz.mvc.annotation.Param;
import org.nutz.mvc.upload.TempFile;
import org.nutz.mvc.upload.UploadAdaptor;

/**
 *   困难帮扶（数据导入）
 */
@IocBean
@Ok("json")
@At("/platform/knbf/sjdr")
public class ZgfwKnbfSjdrCon extends ZgfwUtil {

    @Inject
    private ZgfwKnbfService zgfwKnbfService;
    @Inject
    private ZgfwKnbfJtcyService zgfwKnbfJtcyService;

    @At("")
    @Ok("re")
    @RequiresPermissions("zgfw.knbf.sjdr")
    public String index() {
        // With @Ok("re") the returned string is itself the view to render, here a Beetl template.
        return "beetl:/platform/fw/difficulty/sjdr.html";
    }


    /**
     * 搜索指定用户
     *
     * @param query
     * @return
     */
    @At
    @SuppressWarnings("unchecked")
    @RequiresPermissions("zgfw.knbf.sjdr")
    public Object queryUser(String query) {
        try {
            // $condition is replaced by the Cnd built below, so the role filter, the search text
            // and the ordering all end up in this one statement.
            Sql sql = Sqls.create("SELECT u.*,un.`name` unitname " +
                    "from sys_user u left join sys_unit un on u.unitid = un.id $condition");
            Cnd cnd = Cnd.NEW();
            // Users with the sysadmin or A06 role search every user. For anyone else a group is
            // added, and H04 fills it with an "un.unionid in" filter over the ids from
            // getFghIdStr().
            if (!ShiroUtil.hasAnyRoles("sysadmin", "A06")) {
                SqlExpressionGroup group = new SqlExpressionGroup();
                if (ShiroUtil.hasRole("H04")) {
                    group.or("un.unionid", "in", getFghIdStr());
                }
                cnd.and(group);
            }
            // The query text is matched with LIKE against username or loginname, and this pair is
            // ANDed with the role group.
            SqlExpressionGroup g2 = new SqlExpressionGroup();
            g2.orLike("username", query);
            g2.orLike("loginname", query);
            cnd.and(g2);
            cnd.asc("u.unitid");
            sql.setCondition(cnd);
            // Returns page 1 with at most 50 users, ordered by unit id. Any exception, including
            // an SQL error, becomes Result.error() with no detail.
            return Result.success().addData(sysUserService.listPage(1, 50, sql));
        } catch (Exception e) {
            return Result.error();
        }
    }


    /**
     * 历史数据录入
     *
     * @param zgfw_knbf
     * @return
     */
    @At
    @RequiresPermissions("zgfw.knbf.sjdr")
    public Object doAdd(Zgfw_knbf zgfw_knbf) {
        try {
            // The three list-valued fields are set to the string "[]" instead of staying null, and
            // zt is fixed at 600. write uses the same values for batch rows.
            zgfw_knbf.setZyzkyy("[]");
            zgfw_knbf.setJtfc("[]");
            zgfw_knbf.setJtcc("[]");
            zgfw_knbf.setZt(600);
            zgfwKnbfService.insert(zgfw_knbf);
            return Result.success();
        } catch (Exception e) {
            return Result.error();
        }

    }


    /**
     * 下载模板
     *
     * @param response
     */
    @At
    @Ok("void")
    @RequiresPermissions("zgfw.knbf.sjdr")
    public void downLoadTemp(HttpServletResponse response) throws IOException {

        InputStream fin = null;
        ServletOutputStream out = null;
        try {
            // The template is read from the classpath and must be packaged under templates/.
            // Otherwise fin is null and the read below throws.
            fin = Thread.currentThread().getContextClassLoader().getResourceAsStream("templates/knbfls.xlsx");
            String fileName = "困难帮扶历史数据.xlsx";
            // URL-encoding the name in UTF-8 keeps the non-ASCII file name within the characters a
            // header can carry.
            response.setHeader("Content-Disposition", "attachment;filename=" + URLEncoder.encode(fileName, "UTF-8"));
            out = response.getOutputStream();
            // The loop writes exactly the bytes read each time. For example, a 1300-byte file goes
            // out as 512, 512 and 276 bytes.
            byte[] buffer = new byte[512];  // 缓冲区
            int bytesToRead = -1;
            // 通过循环将读入的Excel文件的内容输出到浏览器中
            while ((bytesToRead = fin.read(buffer)) != -1) {
                out.write(buffer, 0, bytesToRead);
            }

            out.flush();
        } finally {
            // Both streams are closed in finally so they are released even when copying throws.
            // The IOException itself still propagates to the caller.
            if (fin != null) {
                fin.close();
            }
            if (out != null) {
                out.close();
            }
        }

    }


    /**
     * 解析excel
     *
     * @param tempFile
     * @return
     */
    @At
    @Ok("json")
    @SuppressWarnings("unchecked")
    @AdaptBy(type = UploadAdaptor.class, args = "ioc:fileUpload")
    @RequiresPermissions("zgfw.knbf.sjdr")
    public Object getRow(@Param("file") TempFile tempFile, String year) {
        try {
            // A missing upload part gets a readable message instead of failing further down.
            if (tempFile == null) {
                return Result.error("文件为空！");
            }

            List<NutMap> result = new ArrayList<>();

            InputStream fileInputStream = tempFile.getInputStream();
            // The suffix runs from the last dot and is lower-cased, so "Data.XLSX" gives ".xlsx".
            // A name with no dot makes substring(-1) throw, which the catch turns into
            // Result.error().
            String suffixName = tempFile.getSubmittedFileName().substring(tempFile.getSubmittedFileName().lastIndexOf(".")).toLowerCase();// 后缀名


            // .xls goes to HSSF and .xlsx to XSSF. The two branches apply the same row mapping.
            if (suffixName.equals(".xls")) {  // 2003版本
                @SuppressWarnings(value = "resource")
                HSSFWorkbook hssfWorkbook = new HSSFWorkbook(fileInputStream);
                HSSFSheet sheet = hssfWorkbook.getSheetAt(0);
                int lastRowNum = sheet.getLastRowNum();

                // Row 0 is the header and is skipped. getLastRowNum is zero-based and inclusive,
                // hence <=. Column 0 is never read, since the fields start at column 1.
                for (int i = 1; i <= lastRowNum; i++) {
                    HSSFRow row = sheet.getRow(i);
                    if (row == null) {  // 空行跳过
                        continue;
                    }

                    String unitname, loginname, username, sex, jtzz, lxfs, zyzkyybz;
                    Integer jtrs, brnzsr, jtnzsr;
                    String jb;

                    // The locals must be assigned before use on every path. Starting them at null
                    // makes an absent cell read as null.
                    unitname = loginname = username = sex = jtzz = lxfs = zyzkyybz = null;
                    jtrs = brnzsr = jtnzsr = null;
                    jb = null;

                    HSSFCell cell1 = row.getCell(1);
                    HSSFCell cell2 = row.getCell(2);
                    HSSFCell cell3 = row.getCell(3);
                    HSSFCell cell4 = row.getCell(4);
                    HSSFCell cell5 = row.getCell(5);
                    HSSFCell cell6 = row.getCell(6);
                    HSSFCell cell7 = row.getCell(7);
                    HSSFCell cell8 = row.getCell(8);
                    HSSFCell cell9 = row.getCell(9);
                    HSSFCell cell10 = row.getCell(10);
                    HSSFCell cell11 = row.getCell(11);

                    // Forcing each cell to string type lets numeric cells, such as a login name or
                    // phone number typed as a number, be read with getStringCellValue instead of
                    // throwing.
                    if (cell1 != null) {
                        cell1.setCellType(CellType.STRING);
                        unitname = cell1.getStringCellValue();
                    }
                    if (cell2 != null) {
                        cell2.setCellType(CellType.STRING);
                        loginname = cell2.getStringCellValue();
                    }
                    if (cell3 != null) {
                        cell3.setCellType(CellType.STRING);
                        username = cell3.getStringCellValue();
                    }
                    if (cell4 != null) {
                        cell4.setCellType(CellType.STRING);
                        sex = cell4.getStringCellValue();
                    }
                    if (cell5 != null) {
                        cell5.setCellType(CellType.STRING);
                        jtzz = cell5.getStringCellValue();
                    }
                    if (cell6 != null) {
                        cell6.setCellType(CellType.STRING);
                        lxfs = cell6.getStringCellValue();
                    }
                    if (cell7 != null) {
                        cell7.setCellType(CellType.STRING);
                        zyzkyybz = cell7.getStringCellValue();
                    }
                    if (cell8 != null) {
                        cell8.setCellType(CellType.STRING);
                        // Columns 8 to 10 hold integers. A blank cell gives null, otherwise
                        // Integer.parseInt is applied. Text such as "1200.5" or "abc" throws
                        // NumberFormatException, and that aborts the whole upload with
                        // Result.error().
                        jtrs = Strings.isBlank(cell8.getStringCellValue()) ? null : Integer.parseInt(cell8.getStringCellValue());
                    }
                    if (cell9 != null) {
                        cell9.setCellType(CellType.STRING);
                        brnzsr = Strings.isBlank(cell9.getStringCellValue()) ? null : Integer.parseInt(cell9.getStringCellValue());
                    }
                    if (cell10 != null) {
                        cell10.setCellType(CellType.STRING);
                        jtnzsr = Strings.isBlank(cell10.getStringCellValue()) ? null : Integer.parseInt(cell10.getStringCellValue());
                    }
                    if (cell11 != null) {
                        cell11.setCellType(CellType.STRING);
                        jb = cell11.getStringCellValue();
                    }


                    // The login name from column 2 is the only lookup key. It is bound as a
                    // parameter, and LIMIT 1 keeps just the first match.
                    Sql sql = Sqls.create("SELECT u.*,un.`name` unitname from sys_user u left join sys_unit un on u.unitid = un.id " +
                            "WHERE u.loginname = @loginname LIMIT 1").setParam("loginname", loginname);
                    List<Record> list = sysUserService.list(sql);
                    // Rows whose login name matches no user are dropped without notice, so the
                    // result can be shorter than the sheet.
                    if (list.size() > 0) {
                        Record record = list.get(0);
                        NutMap map = new NutMap();
                        // sqr, unitname and username come from the database user, not from the
                        // sheet's columns 1 and 3. Other text fields fall back to "" while the
                        // three integers may stay null.
                        map.setv("sqr", record == null ? "" : record.getString("id"));
                        map.setv("unitname", record == null ? "" : record.getString("unitname"));
                        map.setv("loginname", loginname == null ? "" : loginname);
                        map.setv("username", record == null ? "" : record.getString("username"));
                        map.setv("sex", sex == null ? "" : sex);
                        map.setv("jtzz", jtzz == null ? "" : jtzz);
                        map.setv("lxfs", lxfs == null ? "" : lxfs);
                        map.setv("zyzkyybz", zyzkyybz == null ? "" : zyzkyybz);
                        map.setv("jtrs", jtrs);
                        map.setv("brnzsr", brnzsr);
                        map.setv("jtnzsr", jtnzsr);
                        map.setv("jb", jb == null ? "" : jb);
                        result.add(map);
                    }
                }

            } else if (suffixName.equals(".xlsx")) { //2007 版本
                @SuppressWarnings(value = "resource")
                XSSFWorkbook xssfWorkbook = new XSSFWorkbook(fileInputStream);
                XSSFSheet sheet = xssfWorkbook.getSheetAt(0);
                int lastRowNum = sheet.getLastRowNum();

                // Header row 0 is skipped here too, and the last row index is inclusive.
                for (int i = 1; i <= lastRowNum; i++) {
                    XSSFRow row = sheet.getRow(i);
                    if (row == null) {  // 空行跳过
                        continue;
                    }

                    String unitname, loginname, username, sex, jtzz, lxfs, zyzkyybz;
                    Integer jtrs, brnzsr, jtnzsr;
                    String jb;

                    unitname = loginname = username = sex = jtzz = lxfs = zyzkyybz = null;
                    jtrs = brnzsr = jtnzsr = null;
                    jb = null;

                    XSSFCell cell1 = row.getCell(1);
                    XSSFCell cell2 = row.getCell(2);
                    XSSFCell cell3 = row.getCell(3);
                    XSSFCell cell4 = row.getCell(4);
                    XSSFCell cell5 = row.getCell(5);
                    XSSFCell cell6 = row.getCell(6);
                    XSSFCell cell7 = row.getCell(7);
                    XSSFCell cell8 = row.getCell(8);
                    XSSFCell cell9 = row.getCell(9);
                    XSSFCell cell10 = row.getCell(10);
                    XSSFCell cell11 = row.getCell(11);

                    if (cell1 != null) {
                        cell1.setCellType(CellType.STRING);
                        unitname = cell1.getStringCellValue();
                    }
                    if (cell2 != null) {
                        cell2.setCellType(CellType.STRING);
                        loginname = cell2.getStringCellValue();
                    }
                    if (cell3 != null) {
                        cell3.setCellType(CellType.STRING);
                        username = cell3.getStringCellValue();
                    }
                    if (cell4 != null) {
                        cell4.setCellType(CellType.STRING);
                        sex = cell4.getStringCellValue();
                    }
                    if (cell5 != null) {
                        cell5.setCellType(CellType.STRING);
                        jtzz = cell5.getStringCellValue();
                    }
                    if (cell6 != null) {
                        cell6.setCellType(CellType.STRING);
                        lxfs = cell6.getStringCellValue();
                    }
                    if (cell7 != null) {
                        cell7.setCellType(CellType.STRING);
                        zyzkyybz = cell7.getStringCellValue();
                    }
                    if (cell8 != null) {
                        cell8.setCellType(CellType.STRING);
                        // Same integer rule as the .xls branch: blank gives null, and unparsable
                        // text fails the whole upload.
                        jtrs = Strings.isBlank(cell8.getStringCellValue()) ? null : Integer.parseInt(cell8.getStringCellValue());
                    }
                    if (cell9 != null) {
                        cell9.setCellType(CellType.STRING);
                        brnzsr = Strings.isBlank(cell9.getStringCellValue()) ? null : Integer.parseInt(cell9.getStringCellValue());
                    }
                    if (cell10 != null) {
                        cell10.setCellType(CellType.STRING);
                        jtnzsr = Strings.isBlank(cell10.getStringCellValue()) ? null : Integer.parseInt(cell10.getStringCellValue());
                    }
                    if (cell11 != null) {
                        cell11.setCellType(CellType.STRING);
                        jb = cell11.getStringCellValue();
                    }


                    Sql sql = Sqls.create("SELECT u.*,un.`name` unitname from sys_user u left join sys_unit un on u.unitid = un.id " +
                            "WHERE u.loginname = @loginname LIMIT 1").setParam("loginname", loginname);
                    List<Record> list = sysUserService.list(sql);
                    // Unmatched login names are dropped here as well.
                    if (list.size() > 0) {
                        Record record = list.get(0);
                        NutMap map = new NutMap();
                        map.setv("sqr", record == null ? "" : record.getString("id"));
                        map.setv("unitname", record == null ? "" : record.getString("unitname"));
                        map.setv("loginname", loginname == null ? "" : loginname);
                        map.setv("username", record == null ? "" : record.getString("username"));
                        map.setv("sex", sex == null ? "" : sex);
                        map.setv("jtzz", jtzz == null ? "" : jtzz);
                        map.setv("lxfs", lxfs == null ? "" : lxfs);
                        map.setv("zyzkyybz", zyzkyybz == null ? "" : zyzkyybz);
                        map.setv("jtrs", jtrs);
                        map.setv("brnzsr", brnzsr);
                        map.setv("jtnzsr", jtnzsr);
                        map.setv("jb", jb == null ? "" : jb);
                        result.add(map);
                    }
                }
            } else {// 文件类型错误
                // Any other suffix, for example ".csv", is refused before a workbook is built.
                return Result.error("文件类型不对！必须为excel表格！");
            }


            // On success the data holds one map per matched row, in sheet order.
            return Result.success().addData(result);
        } catch (Exception e) {
            // The stack trace goes to standard error and the caller gets only a generic error.
            e.printStackTrace();
            return Result.error();
        }


    }


    /**
     * 数据写入
     *
     * @param zgfw_knbfs
     * @param sqsj
     * @return
     */
    @At
    @Ok("json")
    @RequiresPermissions("zgfw.knbf.sjdr")
    public Object write(Zgfw_knbf[] zgfw_knbfs, String sqsj) {
        try {

            // A blank sqsj throws before the loop, so nothing is inserted, and the catch turns it
            // into Result.error().
            if (Strings.isBlank(sqsj)) {
                throw new RuntimeException();  // 抛出判断申请时间的异常
            }

            // Every record gets the same sqsj and fixed fields, and each is inserted on its own.
            // An exception on any item, or a null array, stops the loop there and returns
            // Result.error().
            for (Zgfw_knbf zgfw_knbf : zgfw_knbfs) {
                zgfw_knbf.setZyzkyy("[]");
                zgfw_knbf.setJtfc("[]");
                zgfw_knbf.setJtcc("[]");
                zgfw_knbf.setZt(600);
                zgfw_knbf.setSqsj(sqsj);
                zgfwKnbfService.insert(zgfw_knbf);
            }

            return Result.success();

        } catch (Exception e) {
            return Result.error();
        }
    }


}
