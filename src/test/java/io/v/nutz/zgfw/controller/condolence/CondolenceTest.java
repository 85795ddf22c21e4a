package io.v.nutz.zgfw.controller.condolence;

import io.v.nutz.TestBase;
import org.apache.poi.xwpf.extractor.XWPFWordExtractor;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.junit.Test;
import org.nutz.dao.Chain;
import org.nutz.dao.Cnd;
import org.nutz.dao.entity.Record;
import org.nutz.lang.random.R;
import org.nutz.lang.util.NutMap;

import java.io.ByteArrayInputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.YearMonth;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import static org.junit.Assert.*;

/**
 * Condolence (职工慰问): its to-do counts and pages.
 */
public class CondolenceTest extends TestBase {
    /**
     * Base paths of the four review pages; tests append /pageData, /doReview or /doEdit to them.
     */
    static final String UCR = "/platform/fw/condolence/ucr/union", FR = "/platform/fw/condolence/fr",
            VCR = "/platform/fw/condolence/vcr/school", ECR = "/platform/fw/condolence/ecr";

    /**
     * Posts a minimal JSON application of type ct01 without goods or files and returns the raw
     * reply, so the caller checks the code itself; the signature is sent as a data URL in the sign
     * field.
     */
    static NutMap apply(Client applicant, String beUser) {
        return applicant.postJson("/platform/fw/condolence/apply/doAdd", NutMap.NEW()
                .setv("data", NutMap.NEW().setv("be_user", beUser).setv("type", "ct01").setv("way", "1").setv("reason", "住院"))
                .setv("sign", "data:image/png;base64,iVBORw0KGgo="));
    }

    /** h01 applies for us12 (type ct03) with two goods, a file and a signature; answers the new id */
    static String applied() {
        return applied("ct03");
    }

    /**
     * The file is uploaded first because the application refers to it by the filepath the upload
     * returns; the two goods rows are what later tests count and delete.
     */
    static String applied(String type) {
        Client member = new Client("h01");
        // The reason is the only key used to find the new row afterwards, so it must differ
        // between calls.
        String reason = "慰问-" + R.UU16();
        NutMap file = Client.parse(member.upload("/platform/file/upload", "file", "note.txt", "x".getBytes(StandardCharsets.UTF_8))).getAs("data", NutMap.class);
        NutMap data = NutMap.NEW().setv("be_user", "us12").setv("type", type).setv("way", "1").setv("reason", reason)
                .setv("files", Collections.singletonList(NutMap.NEW().setv("filename", "note.txt").setv("filepath", file.getString("filepath"))))
                .setv("goods", Arrays.asList(NutMap.NEW().setv("name", "牛奶").setv("num", 2).setv("price", 50),
                        NutMap.NEW().setv("name", "水果").setv("num", 1).setv("price", 100)));
        // Code 0 is asserted before the fetch, so a failed add stops here instead of failing later
        // on a null row.
        assertEquals(0, member.postJson("/platform/fw/condolence/apply/doAdd", NutMap.NEW().setv("data", data).setv("sign", SIGN)).getInt("code"));
        return dao().fetch("condolence", Cnd.where("reason", "=", reason)).getString("id");
    }

    /**
     * Nutz fetch answers null when no row matches, which the delete test relies on after doDelete.
     */
    static Record row(String id) {
        return dao().fetch("condolence", Cnd.where("id", "=", id));
    }

    /**
     * Writes state_id straight to the table, bypassing the review pages, so a test can start a
     * stage without running the earlier reviews or creating their to-dos.
     */
    static void setState(String id, String state) {
        dao().update("condolence", Chain.make("state_id", state), Cnd.where("id", "=", id));
    }

    /**
     * Finds the to-do of one review step by its bizType; null when that step was never created, as
     * the party-refusal test asserts.
     */
    static Record todo(String id, String bizType) {
        return dao().fetch("todo_task", Cnd.where("bizId", "=", id).and("bizType", "=", bizType));
    }

    /** the reviewer's doReview as the page posts it; answers the new state */
    static String reviewed(String user, String page, String id, Object pass, Object... more) {
        // more holds extra key/value pairs such as money, sent after the fixed ones; the state is
        // reread from the table so the caller gets what was stored, not what the page answered.
        assertEquals(0, new Client(user).map(page + "/doReview", cat(new Object[]{"id", id, "pass", pass, "opinion", "同意", "sign", SIGN}, more)).getInt("code"));
        return row(id).getString("state_id");
    }

    @Test
    public void agendaCountsOnlyTheUsersMenus() {
        Client chairman = new Client("h04");
        String url = "/platform/condolence/agent/getagenda";
        // The count is taken before applying, so the assertion only needs the new application to
        // add one.
        int before = agendaCount(chairman.json(url), "待部门工会审核");
        assertEquals(0, apply(new Client("h01"), "us12").getInt("code"));
        assertEquals(before + 1, agendaCount(chairman.json(url), "待部门工会审核"));
        // The school-union label should not appear in the chairman's agenda, and the test expects
        // -1 for it.
        assertEquals(-1, agendaCount(chairman.json(url), "待校工会审核"));
    }

    @Test
    public void typeManagementRefusesADuplicateCode() {
        Client admin = new Client("admin");
        String base = "/platform/condolence/type";
        assertEquals(0, admin.map(base + "/doAdd", "name", "退休慰问", "code", "c1", "location", "9").getInt("code"));
        // A second add with the same code must fail with the duplicate-code message even though
        // the name differs.
        NutMap dup = admin.map(base + "/doAdd", "name", "另一个", "code", "c1");
        assertEquals("编码重复", dup.getString("msg"));
        String id = dao().fetch("condolence_type", Cnd.where("code", "=", "c1")).getString("id");
        assertTrue(lists(admin, base + "/pageData", "id", id, "searchName", "name", "searchKeyword", "退休"));
        // Editing another type (ct02) to take code c1 is refused the same way, while editing the
        // type itself to a new code c1b succeeds.
        assertEquals("编码重复", admin.map(base + "/doEdit", "id", "ct02", "name", "去世慰问", "code", "c1").getString("msg"));
        assertEquals(0, admin.map(base + "/doEdit", "id", id, "name", "退休慰问", "code", "c1b").getInt("code"));
        assertEquals("c1b", admin.map(base + "/findOne", "id", id).getAs("data", NutMap.class).getString("code"));
        assertTrue(admin.text(base + "/getAll").contains(id));
        // The reply of doDelete is not checked; the deletion is confirmed by the id disappearing
        // from getAll.
        admin.map(base + "/doDelete", "id", id);
        assertFalse(admin.text(base + "/getAll").contains(id));
    }

    @Test
    public void applyPushesTheToDoToTheUnionReviewers() {
        Client member = new Client("h01");
        // queryUser is expected to return only members of the applicant's own union: us12 is found
        // and us13 is not.
        String people = member.text("/platform/fw/condolence/apply/queryUser", "query", "会员");
        assertTrue(people.contains("us12") && !people.contains("us13"));
        assertEquals("校长办公室", member.map("/platform/fw/condolence/apply/getUserData", "userId", "us12").getAs("data", NutMap.class).getString("unitname"));
        String id = applied();
        // A new application starts in state 2000, with one file counted in files_num and both
        // goods stored under reid.
        assertEquals("2000", row(id).getString("state_id"));
        assertEquals("1", row(id).getString("files_num"));
        assertEquals(2, dao().count("goods", Cnd.where("reid", "=", id)));
        Record todo = todo(id, "慰问申请部门工会审核");
        assertEquals("ACTIVE", todo.getString("status"));
        // processors is searched for the quoted login name, so a longer name that merely contains
        // h04 does not match.
        assertTrue(todo.getString("processors").contains("\"h04\""));
        // Posting doAdd again with the existing id changes way to 2 on the same record, and no
        // second to-do may be pushed.
        member.postJson("/platform/fw/condolence/apply/doAdd", NutMap.NEW().setv("data", NutMap.NEW().setv("id", id).setv("way", "2")));
        assertEquals("2", row(id).getString("way"));
        assertEquals(1, dao().count("todo_task", Cnd.where("bizId", "=", id)));
    }

    @Test
    public void myApplicationsEditExportAndDelete() throws Exception {
        Client member = new Client("h01");
        String base = "/platform/fw/condolence", id = applied();
        assertTrue(member.text(base + "/pageData", "pageNumber", 1, "pageSize", 100, "type", "ct03").contains("部门工会主席甲"));
        NutMap one = member.map(base + "/findOne", "id", id).getAs("data", NutMap.class);
        // findOne returns the stored signature as a data URL.
        assertTrue(one.getString("manager_sign").startsWith("data:image/png"));
        // The export is parsed as a .docx with POI, and its text must contain the member's name
        // and both goods names.
        String text = new XWPFWordExtractor(new XWPFDocument(new ByteArrayInputStream(member.bytes(base + "/export", "id", id)))).getText();
        assertTrue(text.contains("会员甲") && text.contains("牛奶") && text.contains("水果"));
        // The record is put in 1990 before editing; after doEdit it must be back in 2000 with a
        // new signature and one good fewer.
        setState(id, "1990");
        String sign = row(id).getString("manager_sign");
        // delNotesList carries ids of goods rows to remove; here it holds the first of the two, so
        // one remains.
        member.postJson(base + "/doEdit", NutMap.NEW().setv("data", NutMap.NEW().setv("id", id).setv("reason", "改"))
                .setv("delNotesList", Collections.singletonList(one.getList("goods", NutMap.class).get(0).getString("id"))).setv("sign", SIGN));
        assertEquals("2000", row(id).getString("state_id"));
        assertNotEquals(sign, row(id).getString("manager_sign"));
        assertEquals(1, dao().count("goods", Cnd.where("reid", "=", id)));
        assertEquals(0, member.map(base + "/doDelete", "id", id).getInt("code"));
        assertNull(row(id));
        // The goods and to-do counts are summed, so both must be zero after the application is
        // deleted.
        assertEquals(0, dao().count("goods", Cnd.where("reid", "=", id)) + dao().count("todo_task", Cnd.where("bizId", "=", id)));
    }

    @Test
    public void unionReviewRejectsReturnsOrPassesToTheParty() {
        Client chairman = new Client("h04");
        String id = applied();
        // Before review the record shows in the unaudited list; after the first review it moves to
        // the audited list.
        assertTrue(lists(chairman, UCR + "/pageData", "id", id, "isAudit", false));
        // On this page pass 1 leads to 2010, pass 2 to 1990 and pass 3 to 2012.
        assertEquals("2010", reviewed("h04", UCR, id, 1));
        assertTrue(lists(chairman, UCR + "/pageData", "id", id, "isAudit", true));
        // Each further review on the same id is preceded by doEdit, and the next review must still
        // answer code 0.
        chairman.map(UCR + "/doEdit", "id", id);
        assertEquals("1990", reviewed("h04", UCR, id, 2));
        chairman.map(UCR + "/doEdit", "id", id);
        // No party to-do exists before the chairman passes with 3.
        assertEquals(0, dao().count("todo_task", Cnd.where("bizId", "=", id).and("bizType", "=", "慰问申请二级单位党组织审核")));
        assertEquals("2012", reviewed("h04", UCR, id, 3));
        Record done = todo(id, "慰问申请部门工会审核");
        // The department to-do is marked complete with the chairman as processor, and the new
        // party to-do lists dz01.
        assertEquals("COMPLETE/h04", done.getString("status") + "/" + done.getString("processorId"));
        assertTrue(todo(id, "慰问申请二级单位党组织审核").getString("processors").contains("\"dz01\""));
    }

    @Test
    public void partyReviewRefusesOrPassesToTheSchoolUnion() {
        Client party = new Client("dz01");
        String id = applied();
        // The chairman's pass 3 brings the record to 2012, the state the party page lists.
        reviewed("h04", UCR, id, 3);
        assertTrue(lists(party, FR + "/pageData", "id", id, "isAudit", false));
        // pass false leads to 2014 and creates no school-union to-do.
        assertEquals("2014", reviewed("dz01", FR, id, false));
        assertNull(todo(id, "慰问申请校工会审核"));
        // doEdit puts the record back at 2012, which lets the same party user review it again.
        party.map(FR + "/doEdit", "id", id);
        assertEquals("2012", row(id).getString("state_id"));
        // pass true leads to 2020, completes the party to-do and opens an ACTIVE school-union
        // to-do for a06.
        assertEquals("2020", reviewed("dz01", FR, id, true));
        assertEquals("COMPLETE", todo(id, "慰问申请二级单位党组织审核").getString("status"));
        Record school = todo(id, "慰问申请校工会审核");
        assertEquals("ACTIVE", school.getString("status"));
        assertTrue(school.getString("processors").contains("\"a06\""));
    }

    @Test
    public void schoolUnionReviewSetsTheMoney() {
        String id = applied();
        reviewed("h04", UCR, id, 3);
        reviewed("dz01", FR, id, true);
        assertTrue(lists(new Client("a06"), VCR + "/pageData", "id", id, "isAudit", false));
        // pass 1 gives 2030 and pass 2 gives 1995; the state is reset to 2020 between tries so
        // each review starts from the listed state.
        assertEquals("2030", reviewed("a06", VCR, id, 1));
        setState(id, "2020");
        assertEquals("1995", reviewed("a06", VCR, id, 2));
        setState(id, "2020");
        // pass 3 is sent with money 800, which must be stored on the record as the state moves to
        // 2040.
        assertEquals("2040", reviewed("a06", VCR, id, 3, "money", 800));
        assertEquals(800, row(id).getInt("money"));
        Record done = todo(id, "慰问申请校工会审核");
        assertEquals("COMPLETE/a06", done.getString("status") + "/" + done.getString("processorId"));
    }

    @Test
    public void executiveReviewOnARecordIn2060() {
        Client executive = new Client("wyh02");
        String id = applied();
        // The executive stage is reached with setState alone, so only the listing and the state
        // changes are checked, not to-dos.
        setState(id, "2060");
        assertTrue(lists(executive, ECR + "/pageData", "id", id, "isAudit", false, "type", "ct03"));
        // false gives 2070 and, after resetting to 2060, true gives 2080.
        assertEquals("2070", reviewed("wyh02", ECR, id, false));
        setState(id, "2060");
        assertEquals("2080", reviewed("wyh02", ECR, id, true));
        assertTrue(lists(executive, ECR + "/pageData", "id", id, "isAudit", true));
    }

    @Test
    public void readListsByRoleAndPrintsAPdf() {
        String id = applied(), read = "/platform/fw/condolence/read/pageData";
        reviewed("h04", UCR, id, 3);
        // After the union review the read list shows the record to the applicant and the chairman,
        // but not to h01b of the other union.
        assertTrue(lists(new Client("h01"), read, "id", id));
        assertTrue(lists(new Client("h04"), read, "id", id));
        assertFalse(lists(new Client("h01b"), read, "id", id));
        Client school = new Client("a06");
        assertTrue(lists(school, read, "id", id, "type", "ct03"));
        byte[] pdf = school.download("/platform/fw/condolence/read/doPrint", "id", id);
        // The print must be a PDF, checked by its first four bytes being %PDF.
        assertEquals("%PDF", new String(pdf, 0, 4, StandardCharsets.US_ASCII));
    }

    @Test
    public void statisticsCountsTheFinishedOnesPerType() {
        Client school = new Client("a06");
        // Both bounds of yearMonth are the current month, so the counts cover applications made in
        // this month.
        String id = applied(), base = "/platform/fw/condolence/statistics", month = YearMonth.now().toString();
        Object[] months = {month, month};
        // One ct03 and one ct01 application are set to 2040 and a third ct03 one is left in 2000,
        // so the counts per type can be compared with the page totals over the same filter.
        setState(id, "2040");
        setState(applied("ct01"), "2040");
        applied();
        List<NutMap> counts = school.map(base + "/condolencesType", "yearMonth", months).getList("data", NutMap.class);
        // For each code the statistics must hold one entry, whose value equals the totalCount of
        // pageData for the same months and type ct plus the code; code 01 is compared with type
        // ct01.
        for (String code : new String[]{"01", "03"}) {
            List<NutMap> type = counts.stream().filter(c -> code.equals(c.getString("code"))).collect(Collectors.toList());
            NutMap page = school.map(base + "/pageData", "yearMonth", months, "type", "ct" + code, "pageNumber", 1, "pageSize", 1).getAs("data", NutMap.class);
            assertEquals(1, type.size());
            assertEquals(page.getInt("totalCount"), type.get(0).getInt("value"));
        }
        // pageData without a month range must still answer code 0.
        assertEquals(0, school.map(base + "/pageData", "pageNumber", 1, "pageSize", 1).getInt("code"));
        assertTrue(lists(school, base + "/pageData", "id", id, "yearMonth", new Object[]{month, month}));
        // A month range in 2000 must exclude the record created now.
        assertFalse(lists(school, base + "/pageData", "id", id, "yearMonth", new Object[]{"2000-01", "2000-12"}));
    }

    /** h01b applies for us13 of the second union; answers one of h01b's applications */
    static String appliedByH01b() {
        assertEquals(0, apply(new Client("h01b"), "us13").getInt("code"));
        // The row is found through the manager column holding us13, not through a unique reason.
        return dao().fetch("condolence", Cnd.where("manager", "=", "us13")).getString("id");
    }

    @Test
    public void anotherMembersApplicationIsRefused() {
        // h01b belongs to the other union and tries to read, export, print, edit and delete h01's
        // application.
        String id = applied(), mine = appliedByH01b(), base = "/platform/fw/condolence";
        Client other = new Client("h01b");
        String goods = dao().fetch("goods", Cnd.where("reid", "=", id)).getString("id");
        assertNotEquals(0, other.map(base + "/findOne", "id", id).getInt("code"));
        // Export and print refuse with HTTP 403 rather than a JSON code, so the status is checked.
        other.bytes(base + "/export", "id", id);
        assertEquals(403, other.status);
        other.bytes(base + "/read/doPrint", "id", id);
        assertEquals(403, other.status);
        NutMap edit = NutMap.NEW().setv("data", NutMap.NEW().setv("id", id).setv("way", "9"));
        // Both doAdd with an existing id and doEdit must refuse to change way to 9.
        assertNotEquals(0, other.postJson(base + "/apply/doAdd", edit).getInt("code"));
        assertNotEquals(0, other.postJson(base + "/doEdit", edit).getInt("code"));
        // h01b edits its own application while naming a goods row of h01's application for
        // deletion; the check below shows h01's record still has two goods.
        other.postJson(base + "/doEdit", NutMap.NEW().setv("data", NutMap.NEW().setv("id", mine)).setv("delNotesList", Collections.singletonList(goods)));
        assertNotEquals(0, other.map(base + "/doDelete", "id", id).getInt("code"));
        // way still 1 and two goods show that none of the refused calls changed the record.
        assertEquals("1/2", row(id).getString("way") + "/" + dao().count("goods", Cnd.where("reid", "=", id)));
        // getUserData refuses a user outside the caller's union.
        assertNotEquals(0, new Client("h01").map(base + "/apply/getUserData", "userId", "us13").getInt("code"));
    }

    @Test
    public void reviewsNeedTheirPermissionAndUnion() {
        Client member = new Client("h01");
        String id = applied(), other = appliedByH01b();
        setState(id, "2012");
        for (String page : new String[]{FR, ECR}) {
            // A member without the party or executive permission gets a 302 redirect instead of a
            // JSON reply.
            member.bytes(page + "/doReview", "id", id, "pass", true);
            assertEquals(302, member.status);
        }
        // The other union's application is put in each reviewer's stage, 2000 for the chairman and
        // 2012 for the party user, so the refusal comes from the union check rather than the
        // state.
        setState(other, "2000");
        assertNotEquals(0, new Client("h04").map(UCR + "/doReview", "id", other, "pass", 3).getInt("code"));
        setState(other, "2012");
        assertNotEquals(0, new Client("dz01").map(FR + "/doReview", "id", other, "pass", true).getInt("code"));
        // Neither record's state moved.
        assertEquals("2012/2012", row(id).getString("state_id") + "/" + row(other).getString("state_id"));
    }

    @Test
    public void exportIsADocxFile() throws Exception {
        // Uses a raw HttpURLConnection instead of Client so the Content-Disposition header can be
        // read.
        String id = applied(), cookie = "";
        // Logs in with a form post and keeps only the sid name=value pair, dropping attributes
        // after the first semicolon; for example sid=abc; Path=/ becomes sid=abc.
        for (String set : post("/login/doLogin", "loginname=h01&password=123456", "").getHeaderFields().get("Set-Cookie")) {
            if (set.startsWith("sid=")) {
                cookie = set.split(";")[0];
            }
        }
        // The filename in Content-Disposition must end with .docx followed by the closing quote.
        assertTrue(post("/platform/fw/condolence/export", "id=" + id, cookie).getHeaderField("Content-Disposition").endsWith(".docx\""));
    }

    static HttpURLConnection post(String path, String form, String cookie) throws Exception {
        // Redirects are not followed, so the login reply keeps its own Set-Cookie headers; the
        // body is written here, and the exchange completes when the caller reads a header.
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + PORT + path).openConnection();
        c.setInstanceFollowRedirects(false);
        c.setDoOutput(true);
        c.setRequestProperty("Cookie", cookie);
        c.getOutputStream().write(form.getBytes(StandardCharsets.UTF_8));
        return c;
    }
}
