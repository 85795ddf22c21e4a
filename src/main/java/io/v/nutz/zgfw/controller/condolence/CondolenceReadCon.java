/*
 * Serves the condolence list and a PDF print of one record, both limited by role to the same set
 * of rows. pageData builds a join over condolence, the applicant and manager users, state and
 * type. It narrows that join with a role-based visibility group and optional filters, then passes
 * it to CondolenceService.listPage. doPrint fetches one record and checks it with canRead. It then
 * turns stored base64 signatures and Review objects into template fields, renders a docx from a
 * classpath template, converts it to PDF through a local OpenOffice socket service and streams the
 * PDF back.
 */
package io.v.nutz.zgfw.controller.condolence;

import com.artofsolving.jodconverter.DocumentConverter;
import com.artofsolving.jodconverter.openoffice.connection.OpenOfficeConnection;
import com.artofsolving.jodconverter.openoffice.connection.SocketOpenOfficeConnection;
import com.artofsolving.jodconverter.openoffice.converter.OpenOfficeDocumentConverter;
import com.deepoove.poi.XWPFTemplate;
import com.deepoove.poi.config.Configure;
import com.deepoove.poi.data.PictureRenderData;

import io.v.nutz.annontation.ViReturn;
import io.v.nutz.base.utils.Vi;
import io.v.nutz.modules.models.Review;
import io.v.nutz.util.MoneyUtil;
import io.v.nutz.web.commons.utils.ShiroUtil;
import io.v.nutz.zgfw.service.CondolenceService;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Base64;

import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;
import org.apache.shiro.authz.annotation.RequiresAuthentication;
import org.apache.shiro.authz.annotation.RequiresPermissions;
import org.nutz.dao.Cnd;
import org.nutz.dao.Sqls;
import org.nutz.dao.sql.Sql;
import org.nutz.dao.util.cri.SqlExpressionGroup;
import org.nutz.ioc.loader.annotation.Inject;
import org.nutz.ioc.loader.annotation.IocBean;
import org.nutz.lang.Lang;
import org.nutz.lang.Strings;
import org.nutz.lang.random.R;
import org.nutz.lang.util.NutMap;
import org.nutz.mvc.annotation.At;
import org.nutz.mvc.annotation.Ok;

@IocBean
@At({"/platform/fw/condolence/doRead", "/platform/fw/condolence/read"})
@RequiresAuthentication
@Ok("json")
public class CondolenceReadCon {
    @Inject
    private CondolenceService condolenceService;

    @Inject
    private Vi vi;
    // 页面可选的查询、排序列
    private static final String[] COLUMNS = {"be.username", "be.loginname"};

    @At("")
    @Ok("beetl:/platform/zgfw/condolence/read.html")
    @RequiresPermissions("fw.condolence.read")
    public void index() {
    }

    @At
    @ViReturn
    @RequiresPermissions("fw.condolence.read")
    public Object pageData(String unitId, String unionId, Integer year, String type, String way, String searchName, String searchKeyword, int pageNumber, int pageSize, String pageOrderName, String pageOrderBy) {
        // The $condition placeholder is filled by the Cnd set just before listPage, so WHERE and
        // ORDER BY come entirely from cnd. The two user joins are aliased be_ and sqr_ so their
        // columns do not collide.
        Sql sql = Sqls.create("SELECT\n" +
                "\tcon.*,\n" +
                "\ttype.`name` type_name,\n" +
                "\tbe.username be_username,\n" +
                "\tbe.loginname be_loginname,\n" +
                "\tsqr.username sqr_username,\n" +
                " \tbe.unitname be_unitname,\n" +
                " \tbe.unionname be_unionname,\n" +
                "\tstate.state_name,\n" +
                "\tstate.state_color,\n" +
                "    type.`code`\n" +
                "FROM\n" +
                "\tcondolence con\n" +
                "\tLEFT JOIN `user` be ON con.be_user = be.id\n" +
                "    LEFT JOIN `user` sqr ON con.manager= sqr.id\n" +
                "\tLEFT JOIN state state ON state.state_id = con.state_id\n" +
                "\tLEFT JOIN condolence_type type ON type.id=con.type $condition\n");
        Cnd cnd = Cnd.NEW();
        // Roles sysadmin, A06 and wyh02 skip this block and see every row. gh01 or H04 see rows
        // whose applicant is in the caller's union. Anyone else sees rows where they are the
        // applicant (be_user) or the manager. The group is ORed inside and ANDed to the rest, so
        // the filters below can only narrow this scope.
        if (!ShiroUtil.hasAnyRoles("sysadmin,A06,wyh02")) {
            SqlExpressionGroup group = new SqlExpressionGroup();
            if (ShiroUtil.hasAnyRoles("gh01,H04")) {
                group.or("be.unionid", "=", vi.getUnionId());
            } else {
                group.or("con.be_user", "=", ShiroUtil.getPrincipalProperty("id").toString());
                group.or("con.manager", "=", ShiroUtil.getPrincipalProperty("id").toString());
            }
            cnd.and(group);
        }
        // The year filter compares against YEAR(con.apply_time), so a year value keeps rows
        // applied for in that calendar year; the other filters match columns of the applicant user
        // or the condolence row.
        vi.cndPlus(cnd, "YEAR(con.apply_time)", "=", year);
        vi.cndPlus(cnd, "con.type", "=", type);
        vi.cndPlus(cnd, "con.way", "=", way);
        vi.cndPlus(cnd, "be.unitid", "=", unitId);
        vi.cndPlus(cnd, "be.unionid", "=", unionId);
        // Search and sort names are placed into the SQL as column names, so they are checked
        // against COLUMNS first. An unlisted search column is ignored, and an unlisted sort column
        // falls back to newest apply_time first.
        if (vi.isNotBlank(searchName, searchKeyword) && Lang.contains(COLUMNS, searchName)) {
            cnd.where().andLike(searchName, searchKeyword);
        }
        if (vi.isNotBlank(pageOrderName, pageOrderBy) && Lang.contains(COLUMNS, pageOrderName)) {
            cnd.orderBy(pageOrderName, pageOrderBy);
        } else {
            cnd.desc("con.apply_time");
        }
        sql.setCondition(cnd);
        return condolenceService.listPage(pageNumber, pageSize, sql);
    }

    @At
    @Ok("void")
    @RequiresPermissions("fw.condolence.read")
    public void doPrint(String id, HttpServletResponse response) throws Exception {
        // A null record fails canRead, so an unknown id gets the same 403 as a forbidden one.
        NutMap record = condolenceService.findOne(id);
        if (!canRead(record)) {
            response.sendError(HttpServletResponse.SC_FORBIDDEN);
            return;
        }
        response.setContentType("application/pdf");
        String ms = record.getString("manager_sign");
        if (Strings.isNotBlank(ms)) {
            record.setv("ms", getImg(ms));
        }
        // Each of ucr, fr, vcr and ecr, when present, holds a Review. Its key is replaced by the
        // signature picture, or null when there is no sign, and its time and opinion are copied to
        // keyTime and keyOpinion for the template.
        Object ucr = record.get("ucr");
        if (ucr !=null){
            Review review= (Review) ucr;
            record.setv("ucr",review.getSign()!=null?getImg(review.getSign()):null);
            record.setv("ucrTime",review.getTime());
            record.setv("ucrOpinion",review.getOpinion());
        }
        Object fr = record.get("fr");
        if (fr !=null){
            Review review= (Review) fr;
            record.setv("fr",review.getSign()!=null?getImg(review.getSign()):null);
            record.setv("frTime",review.getTime());
            record.setv("frOpinion",review.getOpinion());
        }
        Object vcr = record.get("vcr");
        if (vcr !=null){
            Review review= (Review) vcr;
            record.setv("vcr",review.getSign()!=null?getImg(review.getSign()):null);
            record.setv("vcrTime",review.getTime());
            record.setv("vcrOpinion",review.getOpinion());
        }
        Object ecr = record.get("ecr");
        if (ecr !=null){
            Review review= (Review) ecr;
            record.setv("ecr",review.getSign()!=null?getImg(review.getSign()):null);
            record.setv("ecrTime",review.getTime());
            record.setv("ecrOpinion",review.getOpinion());
        }
        // money_big carries the amount converted by MoneyUtil into upper-case RMB form for the
        // template.
        record.setv("money_big", MoneyUtil.toRMBUpper(record.getString("money")));
        // A random UU32 base name keeps concurrent prints from sharing temp files; both files are
        // created relative to the working directory.
        String uuid = R.UU32();
        File docx = new File(uuid + ".docx");
        File pdf = new File(uuid + ".pdf");
        OutputStream outputStream = new FileOutputStream(docx);
        Configure config = Configure.newBuilder().build();
        InputStream inputStream = Thread.currentThread().getContextClassLoader().getResourceAsStream("docTemplate/condolence/record.docx");
        // The template fills its tags from the record map. Both streams are closed before
        // conversion so the docx is fully written to disk.
        XWPFTemplate.compile(inputStream, config).render(record, outputStream);
        inputStream.close();
        outputStream.close();
        // convert the rendered docx to pdf through a local OpenOffice service
        OpenOfficeConnection connection = new SocketOpenOfficeConnection("127.0.0.1", 8100);
        // The connection must be open before the converter is built; it expects a service
        // listening on port 8100 of this host.
        connection.connect();
        DocumentConverter converter = new OpenOfficeDocumentConverter(connection);
        converter.convert(docx, pdf);
        connection.disconnect();
        // The PDF is copied to the response, then both temp files are deleted.
        InputStream in = new FileInputStream(pdf);
        IOUtils.copy(in, response.getOutputStream());
        in.close();
        docx.delete();
        pdf.delete();
    }

    // 与列表同一范围：管理员、校工会全部，部门工会本工会的，其他人自己的
    private boolean canRead(NutMap record) {
        // A null record returns false and the three admin roles accept any existing record. The
        // remaining checks use the record's be_unionid, be_user and manager keys, so findOne must
        // return them.
        if (record == null || ShiroUtil.hasAnyRoles("sysadmin,A06,wyh02")) {
            return record != null;
        }
        if (ShiroUtil.hasAnyRoles("gh01,H04")) {
            return Strings.equals(vi.getUnionId(), record.getString("be_unionid"));
        }
        String me = ShiroUtil.getPrincipalProperty("id").toString();
        return me.equals(record.getString("be_user")) || me.equals(record.getString("manager"));
    }

    // Expects text of the form prefix,payload such as a data URL; only the part after the first
    // comma is base64-decoded. Input without a comma throws ArrayIndexOutOfBoundsException. The
    // picture is rendered at a 70 by 30 size as png.
    private PictureRenderData getImg(String base64) throws IOException {
        String s = base64.split(",")[1];
        byte[] bytes = Base64.getDecoder().decode(s);
        return new PictureRenderData(70,30,".png",bytes);
    }
}
