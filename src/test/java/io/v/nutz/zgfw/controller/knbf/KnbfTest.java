/*
 * Exercises the hardship grant pages end to end through HTTP clients logged in as different
 * accounts, then checks both the JSON or file answers and the rows left in fw_knbf and sys_file.
 * apply posts the form and a file, and every other test starts from the record it returns; docx
 * turns exported bytes into a Word document for text and picture checks. Each test makes its own
 * reason() values and filters lists by them, so rows left by other tests do not change the
 * results. The review tests follow sq_sqzt from 1 to 2 after the first review and to 4 after the
 * school review, and doch sets it back to 1.
 */
package io.v.nutz.zgfw.controller.knbf;

import io.v.nutz.TestBase;
import org.apache.poi.xwpf.extractor.XWPFWordExtractor;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.junit.Test;
import org.nutz.dao.Chain;
import org.nutz.dao.Cnd;
import org.nutz.dao.entity.Record;
import org.nutz.json.Json;
import org.nutz.lang.util.NutMap;

import java.io.ByteArrayInputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

import static org.junit.Assert.*;

/**
 * Hardship grant (困难补助): its pages.
 */
public class KnbfTest extends TestBase {
    /** applies as the apply page posts it: the form as JSON, one file; answers the new record */
    static Record apply(Client applicant, String sqr, String reason) {
        // The whole form goes as one JSON string in the sqxx field next to the file; the fixed
        // mobile 13800000012 is the value a later test expects to survive an edit attempt by
        // another account.
        String sqxx = Json.toJson(NutMap.NEW().setv("sq_sqr", sqr).setv("sq_zwzc", "讲师").setv("sq_sex", "女")
                .setv("sq_mobile", "13800000012").setv("sq_knbzsqly", reason).setv("sqrqz", SIGN));
        NutMap res = Client.parse(applicant.upload("/platform/zgfw/knbfsq/doAdd", "file", "proof.txt", "proof".getBytes(), "sqxx", sqxx));
        assertEquals(0, res.getInt("code"));
        // The stored row is found by its reason text alone, so each call needs a reason no other
        // fw_knbf row shares, or fetch may return a different row.
        return dao().fetch("fw_knbf", Cnd.where("sq_knbzsqly", "=", reason));
    }

    /**
     * Throws if the bytes are not a valid docx, which makes a refused export fail the test instead
     * of passing silently.
     */
    static XWPFDocument docx(byte[] bytes) throws Exception {
        return new XWPFDocument(new ByteArrayInputStream(bytes));
    }

    @Test
    public void applyStoresTheFormAndPutsTheFilesOnFtp() throws Exception {
        String reason = reason();
        Record knbf = apply(new Client("h01"), "us12", reason);
        // A fresh application is at status 1, and sq_dsqr holds the sqr user id passed to apply.
        assertEquals(1, knbf.getInt("sq_sqzt"));
        assertEquals("us12", knbf.getString("sq_dsqr"));
        assertEquals(SIGN, knbf.getString("sqrqz"));
        Record file = dao().fetch("sys_file", Cnd.where("reid", "=", knbf.getString("sq_id")));
        assertTrue(file.getString("filepath").startsWith("/knbf/"));
        NutMap detail = new Client("h01").map("/platform/zgfw/knbfsqxx/queryDetail", "id", knbf.getString("sq_id")).getAs("data", NutMap.class);
        // The file url from the detail view is opened directly; a 200 answer shows the stored file
        // can actually be fetched.
        String url = ((List<NutMap>) detail.getList("fileList", NutMap.class)).get(0).getString("url");
        assertEquals(200, ((HttpURLConnection) new URL(url).openConnection()).getResponseCode());
        Client reviewer = new Client("sp02");
        // An account without the apply page is refused by a 302 redirect, not by a JSON error
        // code, so the status is checked instead of the body.
        reviewer.upload("/platform/zgfw/knbfsq/doAdd", "file", "proof.txt", "proof".getBytes(), "sqxx", "{}");
        assertEquals(302, reviewer.status);
    }

    @Test
    public void myApplicationsShowEditExportAndDelete() throws Exception {
        Client applicant = new Client("h01");
        String reason = reason(), id = apply(applicant, "us12", reason).getString("sq_id");
        String path = "/platform/zgfw/knbfsqxx/pageData";
        // The row must match both the reason and the current year to be listed.
        assertTrue(lists(applicant, path, "sq_knbzsqly", reason, "year", java.time.Year.now().getValue()));
        assertFalse(lists(new Client("h01b"), path, "sq_knbzsqly", reason));
        NutMap jbxx = applicant.map("/platform/zgfw/knbfsqxx/queryDetail", "id", id).getAs("data", NutMap.class).getAs("jbxx", NutMap.class);
        assertEquals("会员甲", jbxx.getString("sqrusername"));
        assertEquals("校长办公室", jbxx.getString("dwname"));
        assertEquals(0, applicant.map("/platform/zgfw/knbfsqxx/doEdit", "sq_id", id, "sq_mobile", "13900000000").getInt("code"));
        assertEquals("13900000000", dao().fetch("fw_knbf", Cnd.where("sq_id", "=", id)).getString("sq_mobile"));
        // The export must show the edited mobile, so it reads the current row rather than the
        // values sent at apply.
        XWPFDocument doc = docx(applicant.bytes("/platform/zgfw/knbfsqxx/export", "id", id));
        String text = new XWPFWordExtractor(doc).getText();
        assertTrue(text.contains("会员甲") && text.contains("13900000000") && text.contains(reason));
        // One picture is expected while only the applicant signature sqrqz has been sent; after
        // both reviews add jcdwqz and xghqz, the review test expects 3.
        assertEquals(1, pictures(doc));
        assertEquals(0, applicant.map("/platform/zgfw/knbfsqxx/doDelete", "id", id).getInt("code"));
        assertEquals(0, dao().count("fw_knbf", Cnd.where("sq_id", "=", id)));
    }

    @Test
    public void othersCannotReadEditOrDeleteAnApplicationNorTheApplicantItsStatus() {
        Client other = new Client("h01b");
        String id = apply(new Client("h01"), "us12", reason()).getString("sq_id"), base = "/platform/zgfw/knbfsqxx/";
        // JSON actions answer code 1 to a non-owner, while the file export answers HTTP 403
        // instead.
        assertEquals(1, other.map(base + "queryDetail", "id", id).getInt("code"));
        other.bytes(base + "export", "id", id);
        assertEquals(403, other.status);
        assertEquals(1, other.map(base + "doEdit", "sq_id", id, "sq_mobile", "1").getInt("code"));
        assertEquals(1, other.map(base + "doDelete", "id", id).getInt("code"));
        // The unchanged mobile shows the refused edit wrote nothing.
        assertEquals("13800000012", dao().fetch("fw_knbf", Cnd.where("sq_id", "=", id)).getString("sq_mobile"));
        String own = apply(other, "us13", reason()).getString("sq_id");
        // The owner may edit, but sq_sqzt sent in the edit is not applied: the row ends with
        // mobile "1" and status still 1, joined as "1/1".
        assertEquals(0, other.map(base + "doEdit", "sq_id", own, "sq_mobile", "1", "sq_sqzt", 4).getInt("code"));
        Record mine = dao().fetch("fw_knbf", Cnd.where("sq_id", "=", own));
        assertEquals("1/1", mine.getString("sq_mobile") + "/" + mine.getInt("sq_sqzt"));
    }

    @Test
    public void reviewGoesFromTheDepartmentUnionToTheSchoolUnion() throws Exception {
        String reason = reason(), other = reason();
        String id = apply(new Client("h01"), "us12", reason).getString("sq_id");
        apply(new Client("h01b"), "us13", other);
        Client reviewer = new Client("sp02"), school = new Client("a06"), admin = new Client("admin");
        String path = "/platform/zgfw/knbf/sh/pageData";
        // lx 1 selects the first review queue; searchName and searchKeyword narrow it to
        // applicants whose login name matches h01.
        assertTrue(lists(reviewer, path, "sq_knbzsqly", reason, "lx", 1, "searchName", "sqr.loginname", "searchKeyword", "h01"));
        // h04 does not see h01b's application, while admin does, so the queue is limited by union
        // for all but admin.
        assertFalse(lists(new Client("h04"), path, "sq_knbzsqly", other, "lx", 1));
        assertTrue(lists(admin, path, "sq_knbzsqly", other, "lx", 1));
        // The school queue (lx 2) stays empty for this application until the first review passes
        // it.
        assertFalse(lists(school, path, "sq_knbzsqly", reason, "lx", 2));

        // Passing with sq_sqzt 2 stores the reviewer's name in sq_jcdwshr and moves the row into
        // the lx 2 queue.
        assertEquals(0, reviewer.map("/platform/zgfw/knbf/sh/dofghSh", "sq_id", id, "sq_sqzt", 2, "jcdwqz", SIGN).getInt("code"));
        Record knbf = dao().fetch("fw_knbf", Cnd.where("sq_id", "=", id));
        assertEquals(2, knbf.getInt("sq_sqzt"));
        assertEquals("困难补助审核甲", knbf.getString("sq_jcdwshr"));
        assertTrue(lists(school, path, "sq_knbzsqly", reason, "lx", 2));

        // Status 4 records sq_xghshr and takes the row out of both queues.
        assertEquals(0, school.map("/platform/zgfw/knbf/sh/doxghSh", "sq_id", id, "sq_sqzt", 4, "xghqz", SIGN).getInt("code"));
        assertEquals("校工会甲", dao().fetch("fw_knbf", Cnd.where("sq_id", "=", id)).getString("sq_xghshr"));
        assertFalse(lists(school, path, "sq_knbzsqly", reason, "lx", 2));
        assertFalse(lists(reviewer, path, "sq_knbzsqly", reason, "lx", 1));
        assertEquals(3, pictures(docx(new Client("h01").bytes("/platform/zgfw/knbfsqxx/export", "id", id))));

        // doch with sq_sqzt 1 still works after the final review and puts the row back into the
        // first queue.
        assertEquals(0, reviewer.map("/platform/zgfw/knbf/sh/doch", "sq_id", id, "sq_sqzt", 1).getInt("code"));
        assertTrue(lists(reviewer, path, "sq_knbzsqly", reason, "lx", 1));
    }

    @Test
    public void onlyReviewersOfTheApplicationsUnionReviewIt() {
        String id = apply(new Client("h01b"), "us13", reason()).getString("sq_id"), base = "/platform/zgfw/knbf/sh/";
        Client member = new Client("h01"), reviewer = new Client("sp02");
        for (String action : new String[]{"pageData", "doch", "dofghSh", "doxghSh"}) {
            // Every action, listing included, redirects a plain member with 302 before any
            // parameters are used.
            member.bytes(base + action, "lx", 1, "sq_id", id, "sq_sqzt", 3);
            assertEquals(action, 302, member.status);
        }
        // sp02 reviews sp02's own union only; for h01b's application both review and doch answer
        // code 1, and the row keeps status 1 with no reviewer name.
        assertEquals(1, reviewer.map(base + "dofghSh", "sq_id", id, "sq_sqzt", 3).getInt("code"));
        assertEquals(1, reviewer.map(base + "doch", "sq_id", id, "sq_sqzt", 3).getInt("code"));
        Record knbf = dao().fetch("fw_knbf", Cnd.where("sq_id", "=", id));
        assertEquals(1, knbf.getInt("sq_sqzt"));
        assertNull(knbf.getString("sq_jcdwshr"));
    }

    @Test
    public void queryIsScopedToTheUnionAndTheChairmanExportsTheSummary() throws Exception {
        String reason = reason(), other = reason(), draft = reason();
        apply(new Client("h01"), "us12", reason);
        apply(new Client("h01b"), "us13", other);
        // The third application is forced to status 0 directly in the database so it acts as a
        // draft that the summary export must leave out.
        dao().update("fw_knbf", Chain.make("sq_sqzt", 0), Cnd.where("sq_id", "=", apply(new Client("h01"), "us12", draft).getString("sq_id")));
        Client chairman = new Client("h04"), school = new Client("a06");
        String path = "/platform/zgfw/knbf/zhcx/pageData";
        int year = java.time.Year.now().getValue();
        // The chairman's results are limited to the chairman's own union, so h01b's application is
        // never found even without a union filter.
        assertTrue(lists(chairman, path, "sq_knbzsqly", reason, "year", year, "searchName", "sqr.loginname", "searchKeyword", "h01"));
        assertFalse(lists(chairman, path, "sq_knbzsqly", other));
        // The school account chooses the union with unionid and may sort by a column given as
        // table alias and field.
        assertTrue(lists(school, path, "sq_knbzsqly", other, "unionid", "un02", "pageOrderName", "xx.sq_sqsj", "pageOrderBy", "desc"));
        assertFalse(lists(school, path, "sq_knbzsqly", reason, "unionid", "un02"));

        String text = new XWPFWordExtractor(docx(chairman.download("/platform/zgfw/knbf/zhcx/exportHz"))).getText();
        assertTrue(text.contains("机关部门工会") && text.contains(reason));
        // Neither another union's application nor the status 0 draft may appear in the chairman's
        // summary.
        assertFalse(text.contains(other) || text.contains(draft));
        Client member = new Client("h01");
        member.bytes(path);
        assertEquals(302, member.status);
        // A docx is a zip archive whose bytes start with "PK", so this shows the school account
        // gets no summary document from this action.
        assertFalse(new String(school.bytes("/platform/zgfw/knbf/zhcx/exportHz")).startsWith("PK"));
    }
}
