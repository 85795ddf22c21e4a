/*
 * Drives the condolence money pages: applying, the applicant's own list, a review first by the
 * department union and then by the school union, the union-scoped query, and the Word export.
 * `apply` posts the form and reads the new fw_wwj row back by its reason text, so tests pass a
 * `reason()` value for each application and find rows by it. Results are checked both in the
 * replies and in the table through `dao()`.
 */
package io.v.nutz.zgfw.controller.wwj;

import io.v.nutz.TestBase;
import org.apache.poi.xwpf.extractor.XWPFWordExtractor;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.junit.Test;
import org.nutz.dao.Cnd;
import org.nutz.dao.entity.Record;
import org.nutz.lang.util.NutMap;

import java.io.ByteArrayInputStream;
import java.util.List;

import static org.junit.Assert.*;

/**
 * Condolence money (慰问金): its pages.
 */
public class WwjTest extends TestBase {
    /** applies as the apply page posts it; answers the new record */
    static Record apply(Client applicant, String wwuserid, String reason) {
        // The amount goes as the string "500", and `SIGN` fills the applicant signature `sqrqz`.
        assertEquals(0, applicant.map("/platform/zgfw/wwjsq/doAdd", "wwuserid", wwuserid, "wwyy", reason, "wwje", "500", "sqrqz", SIGN).getInt("code"));
        return dao().fetch("fw_wwj", Cnd.where("wwyy", "=", reason));
    }

    @Test
    public void applyThenEditOnTheApplyPage() {
        Client applicant = new Client("h01");
        String reason = reason();
        Record wwj = apply(applicant, "us12", reason);
        // A new application has status 1, and `sqr` holds the `wwuserid` that was sent.
        assertEquals(1, wwj.getInt("status"));
        assertEquals("us12", wwj.getString("sqr"));
        assertEquals(0, applicant.map("/platform/zgfw/wwjsq/doEdit", "id", wwj.getString("id"), "wwje", "800").getInt("code"));
        assertEquals(800, dao().fetch("fw_wwj", Cnd.where("id", "=", wwj.getString("id"))).getInt("wwje"));
    }

    @Test
    public void myApplicationsShowDetailEditAndDelete() {
        Client applicant = new Client("h01");
        String reason = reason(), id = apply(applicant, "us13", reason).getString("id");
        String path = "/platform/zgfw/wwjsqxx/pageData";
        // The list filters by reason, recipient name and year; a wrong recipient name or another
        // user's list leaves the row out.
        assertTrue(lists(applicant, path, "wwyy", reason, "wwrusername", "会员乙", "year", java.time.Year.now().getValue()));
        assertFalse(lists(applicant, path, "wwyy", reason, "wwrusername", "会员甲"));
        assertFalse(lists(new Client("h04"), path, "wwyy", reason));
        NutMap detail = applicant.map("/platform/zgfw/wwjsqxx/queryDetail", "id", id).getAs("data", NutMap.class);
        assertEquals("会员乙", detail.getAs("jbxx", NutMap.class).getString("wwrusername"));
        assertEquals(0, applicant.map("/platform/zgfw/wwjsqxx/doEdit", "id", id, "wwyy", reason + "改").getInt("code"));
        assertTrue(lists(applicant, path, "wwyy", reason + "改"));
        // The list page's script checks both union signatures, `fghqz` and `xghqz`, together.
        assertTrue(applicant.text("/platform/zgfw/wwjsqxx").contains("row.fghqz && row.xghqz"));
        assertEquals(0, applicant.map("/platform/zgfw/wwjsqxx/doDelete", "id", id).getInt("code"));
        assertEquals(0, dao().count("fw_wwj", Cnd.where("id", "=", id)));
    }

    @Test
    public void reviewGoesFromTheDepartmentUnionToTheSchoolUnionAndExports() throws Exception {
        String reason = reason(), other = reason();
        String id = apply(new Client("h01"), "us12", reason).getString("id");
        apply(new Client("h01b"), "us13", other);
        Client reviewer = new Client("sp01"), school = new Client("a06");
        String path = "/platform/zgfw/wwj/sh/pageData";
        // The department reviewer sees its own union's application, also when searching union
        // names, but not the one under the other union; admin sees that one.
        assertTrue(lists(reviewer, path, "wwyy", reason, "lx", 1, "searchName", "fgh.unionname", "searchKeyword", "机关"));
        assertFalse(lists(reviewer, path, "wwyy", other, "lx", 1));
        assertTrue(lists(new Client("admin"), path, "wwyy", other, "lx", 1));
        // Before the department review, the school's list (`lx` 2) doesn't show the application.
        assertFalse(lists(school, path, "wwyy", reason, "lx", 2));

        // Department approval sets status 2, stores the reviewer's name and puts the application
        // in the school's list.
        assertEquals(0, reviewer.map("/platform/zgfw/wwj/sh/dofghSh", "id", id, "status", 2, "fghqz", SIGN).getInt("code"));
        assertEquals("慰问金审核甲", dao().fetch("fw_wwj", Cnd.where("id", "=", id)).getString("fghshrname"));
        assertTrue(lists(school, path, "wwyy", reason, "lx", 2));

        // School approval sets status 4; the department's `lx` 1 list then no longer shows it.
        assertEquals(0, school.map("/platform/zgfw/wwj/sh/doxghSh", "id", id, "status", 4, "xghqz", SIGN).getInt("code"));
        Record wwj = dao().fetch("fw_wwj", Cnd.where("id", "=", id));
        assertEquals(4, wwj.getInt("status"));
        assertEquals("校工会甲", wwj.getString("xghshrname"));
        assertTrue(lists(school, path, "wwyy", reason, "lx", 2));
        assertFalse(lists(reviewer, path, "wwyy", reason, "lx", 1));

        XWPFDocument doc = new XWPFDocument(new ByteArrayInputStream(new Client("h01").bytes("/platform/zgfw/wwjsqxx/export", "id", id)));
        String text = new XWPFWordExtractor(doc).getText();
        assertTrue(text.contains("会员甲") && text.contains(reason) && text.contains("慰问金审核甲") && text.contains("校工会甲"));
        // Three signatures were sent (applicant, department, school), and the document must hold
        // three pictures.
        assertEquals(3, pictures(doc));

        // `doch` sets the status back to the sent value 2.
        assertEquals(0, school.map("/platform/zgfw/wwj/sh/doch", "id", id, "status", 2).getInt("code"));
        assertEquals(2, dao().fetch("fw_wwj", Cnd.where("id", "=", id)).getInt("status"));
    }

    @Test
    public void queryIsScopedToTheUnion() {
        String reason = reason(), other = reason();
        apply(new Client("h01"), "us12", reason);
        apply(new Client("h01b"), "us13", other);
        Client chairman = new Client("h04"), school = new Client("a06");
        String path = "/platform/zgfw/wwj/zhcx/pageData";
        assertTrue(lists(chairman, path, "wwyy", reason, "wwrusername", "会员甲", "year", java.time.Year.now().getValue()));
        assertFalse(lists(chairman, path, "wwyy", other));
        // The school can filter by union id and sort by the `sqsj` column.
        assertTrue(lists(school, path, "wwyy", other, "unionid", "un02", "pageOrderName", "xx.sqsj", "pageOrderBy", "desc"));
        assertFalse(lists(school, path, "wwyy", reason, "unionid", "un02", "searchName", "fgh.unionname", "searchKeyword", "理学院"));
        Record big = apply(new Client("h01"), "us12", reason());
        new Client("h01").map("/platform/zgfw/wwjsq/doEdit", "id", big.getString("id"), "wwje", "1200");
        // A 1200 application is added so that the descending sort by `wwje` has a larger amount to
        // place. The pairwise loop checks the order for any row count and passes trivially on zero
        // or one row.
        List<NutMap> rows = rows(chairman, path, "pageOrderName", "xx.wwje", "pageOrderBy", "desc");
        for (int i = 1; i < rows.size(); i++) {
            assertTrue(rows.get(i - 1).getDouble("wwje") >= rows.get(i).getDouble("wwje"));
        }
    }

    @Test
    public void onlyTheApplicantReachesAnApplication() throws Exception {
        Client applicant = new Client("h01"), other = new Client("h01b"), school = new Client("a06");
        String reason = reason(), id = apply(applicant, "us12", reason).getString("id");
        // Another member gets code 1 from edit, detail and delete alike, a 403 from the export,
        // and the school gets a 302 from the applicant's edit page.
        assertEquals(1, other.map("/platform/zgfw/wwjsq/doEdit", "id", id, "wwyy", "x").getInt("code"));
        assertEquals(1, other.map("/platform/zgfw/wwjsqxx/doEdit", "id", id, "wwyy", "x").getInt("code"));
        assertEquals(1, other.map("/platform/zgfw/wwjsqxx/queryDetail", "id", id).getInt("code"));
        assertEquals(1, other.map("/platform/zgfw/wwjsqxx/doDelete", "id", id).getInt("code"));
        other.bytes("/platform/zgfw/wwjsqxx/export", "id", id);
        assertEquals(403, other.status);
        school.bytes("/platform/zgfw/wwjsqxx/doEdit", "id", id, "wwyy", "x");
        assertEquals(302, school.status);
        // The applicant's edit succeeds, but the status sent with it is not taken: it stays at 1.
        // The reason wasn't sent, so it is kept as well.
        assertEquals(0, applicant.map("/platform/zgfw/wwjsq/doEdit", "id", id, "wwje", "900", "status", 4).getInt("code"));
        Record wwj = dao().fetch("fw_wwj", Cnd.where("id", "=", id));
        assertEquals(reason, wwj.getString("wwyy"));
        assertEquals(1, wwj.getInt("status"));
        // 未审核的申请也能导出，签字处留空
        XWPFDocument doc = new XWPFDocument(new ByteArrayInputStream(applicant.bytes("/platform/zgfw/wwjsqxx/export", "id", id)));
        // Only the applicant has signed, so the export holds one picture.
        assertEquals(1, pictures(doc));
        // An id that matches no application gets a 403 from the export.
        applicant.bytes("/platform/zgfw/wwjsqxx/export", "id", "none");
        assertEquals(403, applicant.status);
    }

    @Test
    public void reviewNeedsThePermissionAndTheUnion() {
        String id = apply(new Client("h01b"), "us13", reason()).getString("id");
        Client member = new Client("h01");
        // Without the review right, each action answers 302 whatever status it sends.
        for (String action : new String[]{"doch", "dofghSh", "doxghSh"}) {
            member.bytes("/platform/zgfw/wwj/sh/" + action, "id", id, "status", 4);
            assertEquals(302, member.status);
        }
        // The department reviewer is refused with code 1 for another union's application, and the
        // status stays at 1.
        assertEquals(1, new Client("sp01").map("/platform/zgfw/wwj/sh/dofghSh", "id", id, "status", 2, "fghqz", SIGN).getInt("code"));
        assertEquals(1, dao().fetch("fw_wwj", Cnd.where("id", "=", id)).getInt("status"));
    }
}
