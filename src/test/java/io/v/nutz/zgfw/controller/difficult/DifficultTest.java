/*
 * Drives the hardship-aid pages as different users and checks the zgfw_knbf table with its family,
 * signature, audit and file rows. apply() creates a record through the apply page and returns its
 * id by its unique reason. setZt() jumps a record to a zt value so one review page can be tested
 * alone. listed() and review() wrap each page's pageData and doReview. Several tests build Word,
 * Excel and zip downloads and parse them with POI or java.util.zip to check their contents.
 */
package io.v.nutz.zgfw.controller.difficult;

import io.v.nutz.TestBase;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.apache.poi.xwpf.extractor.XWPFWordExtractor;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.junit.Test;
import org.nutz.dao.Chain;
import org.nutz.dao.Cnd;
import org.nutz.dao.entity.Record;
import org.nutz.lang.util.NutMap;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import static org.junit.Assert.*;

/**
 * Difficulty aid (困难帮扶): its to-do counts and pages.
 */
public class DifficultTest extends TestBase {
    static final String BASE = "/platform/fw/difficulty/";

    /** applies as the client through the apply page; answers the new id */
    static String apply(Client c, String who, String knlx, String reason) {
        // jtcy is a JSON array of family members sent as one form field; sq_bzlx is fixed at 1,
        // and the reason is the key used to fetch the returned id.
        c.text(BASE + "apply/doAdd", "bbzrusername", who, "sq_knlx", knlx, "sq_bzlx", "1", "apply_reason", reason,
                "jtcy", "[{\"name\":\"张三\",\"relation\":\"子\",\"age\":\"10\"}]");
        return dao().fetch("zgfw_knbf", Cnd.where("apply_reason", "=", reason)).getString("id");
    }

    static Record row(String id) {
        return dao().fetch("zgfw_knbf", Cnd.where("id", "=", id));
    }

    /**
     * Writes zt directly, bypassing the review flow, so a test can place a record at any stage.
     */
    static void setZt(String id, int zt) {
        dao().update("zgfw_knbf", Chain.make("zt", zt), Cnd.where("id", "=", id));
    }

    /** the total of a page's list, searched by the application reason */
    static int listed(Client c, String page, String reason, Object... kv) {
        // Searches the sq.apply_reason column with the unique reason on one page of ten; extra
        // pairs such as isAudit or year follow these.
        Object[] all = cat(new Object[]{"searchName", "sq.apply_reason", "searchKeyword", reason, "pageNumber", 1, "pageSize", 10}, kv);
        // Returns totalCount rather than the rows, so 1 means the record is listed and 0 that it
        // is not.
        return c.map(BASE + page + "/pageData", all).getAs("data", NutMap.class).getInt("totalCount");
    }

    static void review(Client c, String page, String id, Object... kv) {
        // Every review sends an opinion and the shared signature and must answer code 0, so
        // refused reviews are tested with direct calls instead.
        assertEquals(0, c.map(BASE + page + "/doReview", cat(new Object[]{"id", id, "auditOpinion", "同意", "auditSign", SIGN}, kv)).getInt("code"));
    }

    static String text(byte[] docx) throws Exception {
        return new XWPFWordExtractor(new XWPFDocument(new ByteArrayInputStream(docx))).getText();
    }

    @Test
    public void agendaCountsTheApplicationsOfTheUnion() {
        Client chairman = new Client("h04"), otherUnion = new Client("h01b");
        String url = "/platform/difficult/agent/getagenda";
        int before = agendaCount(chairman.json(url), "待部门工会审核");
        // One application is made in the chairman's union and one in the other union; only the
        // first may raise the chairman's count.
        new Client("h01").text("/platform/fw/difficulty/apply/doAdd", "bbzrusername", "us12", "sq_knlx", "1", "sq_bzlx", "1");
        otherUnion.text("/platform/fw/difficulty/apply/doAdd", "bbzrusername", "us13", "sq_knlx", "1", "sq_bzlx", "1");
        assertEquals(before + 1, agendaCount(chairman.json(url), "待部门工会审核"));
    }

    @Test
    public void applyTakesFormFamilyFilesAndSignature() {
        Client member = new Client("h01");
        // The yhkh field of the caller's data must match the fixture value.
        assertEquals("6222000000000012", member.map(BASE + "apply/getUserData").getAs("data", NutMap.class).getString("yhkh"));
        // querySqr finds members of the caller's union: us12 is found and us13 is not.
        assertTrue(member.text(BASE + "apply/querySqr", "key", "会员").contains("us12"));
        assertFalse(member.text(BASE + "apply/querySqr", "key", "会员").contains("us13"));
        NutMap file = Client.parse(member.upload("/platform/file/upload", "file", "病历.txt", "x".getBytes(StandardCharsets.UTF_8))).getAs("data", NutMap.class);
        String reason = reason();
        // jtrs says 3 but jtcy lists two members; two family rows are expected, so their count
        // follows the array.
        member.text(BASE + "apply/doAdd", "bbzrusername", "us12", "sq_knlx", "1", "sq_bzlx", "1", "apply_reason", reason, "jtrs", "3",
                "jtcy", "[{\"name\":\"张三\",\"relation\":\"子\"},{\"name\":\"李四\",\"relation\":\"妻\"}]", "applicantsign", SIGN,
                "files", "[{\"filename\":\"病历.txt\",\"filepath\":\"" + file.getString("filepath") + "\"}]");
        Record knbf = dao().fetch("zgfw_knbf", Cnd.where("apply_reason", "=", reason));
        // A new application starts at zt 100 with sqr set to the chosen member, the file path kept
        // in files and the signature saved in sys_signature under the id stored in applicantsign.
        assertEquals(100, knbf.getInt("zt"));
        assertEquals("us12", knbf.getString("sqr"));
        assertTrue(knbf.getString("files").contains(file.getString("filepath")));
        assertEquals(2, dao().count("zgfw_knbf_jtcy", Cnd.where("sqid", "=", knbf.getString("id"))));
        assertEquals(SIGN, dao().fetch("sys_signature", Cnd.where("id", "=", knbf.getString("applicantsign"))).getString("data"));
        // With zt set to 95, doEdit must bring the record back to 100 and store jtrs 4.
        setZt(knbf.getString("id"), 95);
        member.text(BASE + "apply/doEdit", "id", knbf.getString("id"), "apply_reason", reason + "改", "jtrs", "4");
        assertEquals(100, row(knbf.getString("id")).getInt("zt"));
        assertEquals(4, row(knbf.getString("id")).getInt("jtrs"));
    }

    @Test
    public void myApplicationsListFindAndDelete() {
        Client member = new Client("h01");
        String reason = reason(), id = apply(member, "us12", "1", reason);
        // The year and unionId filters must still include this year's record of un01.
        assertEquals(1, listed(member, "applylist", reason, "year", java.time.Year.now().getValue(), "unionId", "un01"));
        assertEquals(0, listed(new Client("h01b"), "applylist", reason));
        assertEquals("会员甲", member.map(BASE + "applylist/findOne", "id", id).getAs("data", NutMap.class).getString("username"));
        // doDelete must remove the family rows as well as the record.
        member.text(BASE + "applylist/doDelete", "id", id);
        assertEquals(0, listed(member, "applylist", reason));
        assertEquals(0, dao().count("zgfw_knbf_jtcy", Cnd.where("sqid", "=", id)));
    }

    @Test
    public void unionChairmanReviewsEachPassAndResets() {
        Client chairman = new Client("h04");
        String reason = reason(), id = apply(new Client("h01"), "us12", "1", reason);
        apply(new Client("h01b"), "us13", "1", reason + "b");
        // The chairman lists the application of the own union, while the other union's one, with
        // the reason plus b, is absent.
        assertEquals(1, listed(chairman, "unionchairman", reason, "isAudit", false));
        assertEquals(0, listed(chairman, "unionchairman", reason + "b", "isAudit", false));
        // Each pair is a pass value and the zt it must lead to: 1 gives 150, 2 gives 95 and 0
        // gives 200. doEdit before each review must put the record back at 100, so every pass
        // starts from the same state.
        for (int[] p : new int[][]{{1, 150}, {2, 95}, {0, 200}}) {
            chairman.text(BASE + "unionchairman/doEdit", "id", id);
            assertEquals(100, row(id).getInt("zt"));
            review(chairman, "unionchairman", id, "pass", p[0]);
            assertEquals(p[1], row(id).getInt("zt"));
        }
        assertEquals(1, listed(chairman, "unionchairman", reason, "isAudit", true));
        // union_president_audit holds the id of an audit row recording the reviewer's login name
        // and the signature sent.
        Record audit = dao().fetch("audit", Cnd.where("id", "=", row(id).getString("union_president_audit")));
        assertEquals("h04", audit.getString("loginname"));
        assertEquals(SIGN, audit.getString("auditSign"));
    }

    @Test
    public void schoolManagerReviewsEachPassWithTheAmount() {
        Client school = new Client("a06");
        String reason = reason(), id = apply(new Client("h01"), "us12", "1", reason);
        setZt(id, 200);
        assertEquals(1, listed(school, "schoolmanager", reason, "isAudit", false));
        // Pairs of pass and resulting zt: 4 leaves it at 200, 1 gives 250, 3 gives 96 and 2 gives
        // 500. Each review sends xghbzje as 80 followed by the pass value, for example 802 for
        // pass 2.
        for (int[] p : new int[][]{{4, 200}, {1, 250}, {3, 96}, {2, 500}}) {
            setZt(id, 200);
            review(school, "schoolmanager", id, "pass", p[0], "xghbzje", "80" + p[0]);
            assertEquals(p[1], row(id).getInt("zt"));
        }
        // The amount after the loop is 802, the one sent with the last review, pass 2.
        assertEquals("802", row(id).getString("xghbzje"));
        assertEquals(1, listed(school, "schoolmanager", reason, "isAudit", true));
    }

    @Test
    public void viceChairmanReviewsARecordIn300() {
        Client vice = new Client("wyh01");
        String reason = reason(), id = apply(new Client("h01"), "us12", "2", reason);
        setZt(id, 300);
        assertEquals(1, listed(vice, "schoolvicechairman", reason, "isAudit", false));
        // false gives 350 and, after resetting to 300, true gives 500 and stores an audit
        // reference.
        review(vice, "schoolvicechairman", id, "pass", false);
        assertEquals(350, row(id).getInt("zt"));
        setZt(id, 300);
        review(vice, "schoolvicechairman", id, "pass", true);
        assertEquals(500, row(id).getInt("zt"));
        assertNotNull(row(id).getString("school_vice_chairman_audit"));
    }

    @Test
    public void standingViceChairmanReviewsARecordIn400WithLevelAndAmount() {
        Client standing = new Client("wyh02");
        String reason = reason(), id = apply(new Client("h01"), "us12", "2", reason);
        setZt(id, 400);
        assertEquals(1, listed(standing, "schoolstanding", reason, "isAudit", false));
        // A refusal at 400 gives 450; the second review passes with a new level and amount, which
        // must replace those sent with the refusal.
        review(standing, "schoolstanding", id, "pass", false, "jb", "二级", "xghbzje", "300");
        assertEquals(450, row(id).getInt("zt"));
        setZt(id, 400);
        review(standing, "schoolstanding", id, "pass", true, "jb", "一级", "xghbzje", "2000");
        assertEquals(500, row(id).getInt("zt"));
        assertEquals("一级", row(id).getString("jb"));
        assertEquals("2000", row(id).getString("xghbzje"));
    }

    @Test
    public void readingListsAndExportsTheDocuments() throws Exception {
        Client member = new Client("h01"), school = new Client("a06");
        byte[] content = "病历".getBytes(StandardCharsets.UTF_8);
        String path = Client.parse(member.upload("/platform/file/upload", "file", "病历.txt", content)).getAs("data", NutMap.class).getString("filepath");
        String reason = reason();
        // The application carries a signature and one uploaded file, which feed the exports and
        // the annex zip checked below.
        member.text(BASE + "apply/doAdd", "bbzrusername", "us12", "sq_knlx", "1", "sq_bzlx", "1", "apply_reason", reason, "applicantsign", SIGN,
                "jtcy", "[{\"name\":\"张三\",\"relation\":\"子\"}]", "files", "[{\"filename\":\"病历.txt\",\"filepath\":\"" + path + "\"}]");
        String id = dao().fetch("zgfw_knbf", Cnd.where("apply_reason", "=", reason)).getString("id");
        // The chairman's pass 0 moves the record from 100 to 200 and the school manager's pass 2
        // moves it to 500, with amount 1234.
        review(new Client("h04"), "unionchairman", id, "pass", 0);
        review(school, "schoolmanager", id, "pass", 2, "xghbzje", "1234");
        String today = java.time.LocalDate.now().toString();
        // The date range runs from the start of today to 23:59:59 today, sent as two strings.
        assertEquals(1, listed(school, "reading", reason, "dateRange", new String[]{today, today + " 23:59:59"}));
        assertEquals(1, listed(member, "reading", reason));
        assertEquals(0, listed(new Client("h01b"), "reading", reason));
        assertEquals("1234", school.map(BASE + "reading/findOne", "id", id).getAs("data", NutMap.class).getString("xghbzje"));
        String reimbursement = text(school.download(BASE + "reading/doExport", "id", id));
        // The reimbursement form must write 1234 in Chinese capital numerals and show the category
        // text.
        assertTrue(reimbursement.contains("壹仟贰佰叁拾肆元整") && reimbursement.contains("日常补助慰问"));
        XWPFDocument sick = new XWPFDocument(new ByteArrayInputStream(school.download(BASE + "reading/export", "id", id)));
        String sickText = new XWPFWordExtractor(sick).getText();
        // No {{ may remain in the text, so every template marker was replaced.
        assertTrue(sickText.contains("生病住院") && sickText.contains("张三") && !sickText.contains("{{"));
        // Splitting the document XML on the pic:pic tag gives one more piece than there are
        // matches, hence the minus one; three pictures are expected.
        assertEquals(3, sick.getDocument().xmlText().split("<pic:pic ").length - 1);
        // Pairs of sq_knlx and a phrase its export must contain, read two at a time: kind 3 with
        // 去世, kind 2 with 困难补助.
        String[] kinds = {"3", "去世", "2", "困难补助"};
        for (int i = 0; i < kinds.length; i += 2) {
            String other = apply(member, "us12", kinds[i], reason + kinds[i]);
            assertTrue(text(school.bytes(BASE + "reading/export", "id", other)).contains(kinds[i + 1]));
        }
        List<String> names = new ArrayList<>();
        ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(school.download(BASE + "reading/downloadAnnex", "id", id)));
        // Collects the entry names of the annex zip; two entries are expected, one being the
        // uploaded 病历.txt.
        for (ZipEntry e = zip.getNextEntry(); e != null; e = zip.getNextEntry()) {
            names.add(e.getName());
        }
        assertEquals(2, names.size());
        assertTrue(names.contains("病历.txt"));
        assertTrue(text(school.bytes(BASE + "reading/doExcel", "dateRange", new String[]{today, today + " 23:59:59"})).contains(reason));
    }

    static byte[] sheet(Workbook wb) throws Exception {
        // A header row and three data rows; the third names a worker absent from the fixtures,
        // with most cells empty.
        String[][] rows = {{"序号", "单位", "工号", "姓名", "性别", "家庭住址", "联系方式", "致困原因", "家庭人数", "本人年收入", "家庭年收入", "级别"},
                {"1", "校长办公室", "h01", "会员甲", "女", "某路1号", "138", "病", "3", "20000", "50000", "一级"},
                {"2", "理学院", "h01b", "会员乙", "男", "某路2号", "139", "灾", "4", "", "", "二级"},
                {"3", "无", "nobody", "无人", "男", "", "", "", "", "", "", ""}};
        org.apache.poi.ss.usermodel.Sheet s = wb.createSheet();
        for (int r = 0; r < rows.length; r++) {
            // Rows after the first two are written one row lower, leaving row 2 blank: data row 2
            // lands at row 3 and data row 3 at row 4.
            Row row = s.createRow(r < 2 ? r : r + 1);
            for (int i = 0; i < rows[r].length; i++) {
                row.createCell(i).setCellValue(rows[r][i]);
            }
        }
        // Returns the bytes in the format of the workbook passed in: HSSF gives .xls and XSSF
        // gives .xlsx.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        wb.write(out);
        return out.toByteArray();
    }

    @Test
    public void importReadsXlsAndXlsxAndWritesTheRows() throws Exception {
        Client chairman = new Client("h04");
        String base = "/platform/knbf/sjdr/";
        // The template download must be an .xlsx whose header cell 10 is 家庭年收入, matching the
        // column order used by sheet().
        XSSFWorkbook template = new XSSFWorkbook(new ByteArrayInputStream(chairman.download(base + "downLoadTemp")));
        assertEquals("家庭年收入", template.getSheetAt(0).getRow(0).getCell(10).getStringCellValue());
        for (String type : new String[]{"xls", "xlsx"}) {
            byte[] file = sheet("xls".equals(type) ? new HSSFWorkbook() : new XSSFWorkbook());
            // getRow parses the upload with year 2020; two rows come back, the second mapped to
            // us13 with a family count of 4.
            NutMap res = Client.parse(chairman.upload(base + "getRow", "file", "history." + type, file, "year", "2020"));
            List<NutMap> rows = res.getList("data", NutMap.class);
            assertEquals(2, rows.size());
            assertEquals("us13", rows.get(1).getString("sqr"));
            assertEquals(4, rows.get(1).getInt("jtrs"));
            // Imported rows are written at zt 600 with the given sqsj, so the count for 2020-01-01
            // must rise by two per write.
            int before = dao().count("zgfw_knbf", Cnd.where("zt", "=", 600).and("sqsj", "=", "2020-01-01"));
            assertEquals(0, chairman.postJson(base + "write", NutMap.NEW().setv("zgfw_knbfs", rows).setv("sqsj", "2020-01-01")).getInt("code"));
            assertEquals(before + 2, dao().count("zgfw_knbf", Cnd.where("zt", "=", 600).and("sqsj", "=", "2020-01-01")));
            // Writing the same rows with an empty sqsj must fail with code 1.
            assertEquals(1, chairman.postJson(base + "write", NutMap.NEW().setv("zgfw_knbfs", rows).setv("sqsj", "")).getInt("code"));
        }
        NutMap wrong = Client.parse(chairman.upload(base + "getRow", "file", "history.txt", "x".getBytes(StandardCharsets.UTF_8)));
        // A .txt upload is refused with the excel-only message.
        assertEquals("文件类型不对！必须为excel表格！", wrong.getString("msg"));
    }

    @Test
    public void historyEntryFindsThePersonAndAddsTheRecord() {
        Client chairman = new Client("h04");
        String found = chairman.text("/platform/knbf/sjdr/queryUser", "query", "会员");
        // The chairman's search finds h01 but not h01b of the other union, while the school
        // client's search finds h01b as well.
        assertTrue(found.contains("\"h01\"") && !found.contains("\"h01b\""));
        assertTrue(new Client("a06").text("/platform/knbf/sjdr/queryUser", "query", "会员").contains("\"h01b\""));
        String reason = reason();
        // The history entry sets sqsj directly, and the record must land at zt 600 with jtfc
        // stored as an empty JSON array.
        chairman.text("/platform/knbf/sjdr/doAdd", "sqr", "us12", "bbzrusername", "us12", "sqsj", "2019-03-01", "sq_knlx", "2", "sq_bzlx", "2",
                "xghbzje", "600", "apply_reason", reason);
        Record knbf = dao().fetch("zgfw_knbf", Cnd.where("apply_reason", "=", reason));
        assertEquals(600, knbf.getInt("zt"));
        assertEquals("[]", knbf.getString("jtfc"));
        assertEquals("2019-03-01", knbf.getString("sqsj"));
    }

    @Test
    public void actionsNeedThePermissionOfTheirPage() {
        Client member = new Client("h01"), vice = new Client("wyh01");
        String id = apply(member, "us12", "1", reason());
        setZt(id, 200);
        // Each call needs a permission the vice chairman lacks and must answer 302; the call name
        // is the assertion message, so a failure names it.
        for (String call : new String[]{"unionchairman/doReview", "unionchairman/doEdit", "schoolmanager/pageData", "schoolmanager/doReview",
                "schoolstanding/doReview", "apply/doEdit", "applylist/doDelete", "reading/findOne"}) {
            vice.text(BASE + call, "id", id, "pass", "1", "isAudit", false, "xghbzje", "9");
            assertEquals(call, 302, vice.status);
        }
        // The member cannot review on the vice chairman page either.
        member.text(BASE + "schoolvicechairman/doReview", "id", id, "pass", true);
        assertEquals(302, member.status);
        // zt stays 200 and xghbzje stays null, so none of the refused calls wrote the amount 9.
        assertEquals(200, row(id).getInt("zt"));
        assertNull(row(id).get("xghbzje"));
    }

    @Test
    public void recordsOutsideTheListAreRefused() {
        Client member = new Client("h01"), other = new Client("h01b"), chairman = new Client("h04");
        String id = apply(member, "us12", "1", reason()), otherId = apply(other, "us13", "1", reason());
        for (String call : new String[]{"applylist/findOne", "apply/doEdit", "applylist/doDelete", "reading/findOne"}) {
            // The other union's member gets code 1 from lookup, edit and delete of h01's record,
            // and the jtrs 9 sent with them must not be stored.
            assertEquals(call, 1, other.map(BASE + call, "id", id, "jtrs", "9").getInt("code"));
        }
        assertNull(row(id).get("jtrs"));
        // The file downloads refuse with HTTP 403 instead of a JSON code.
        for (String call : new String[]{"doExport", "export", "downloadAnnex"}) {
            other.bytes(BASE + "reading/" + call, "id", id);
            assertEquals(call, 403, other.status);
        }
        // The owner can still read the record and the chairman can still export it.
        assertEquals(0, member.map(BASE + "reading/findOne", "id", id).getInt("code"));
        chairman.bytes(BASE + "reading/export", "id", id);
        assertEquals(200, chairman.status);
        setZt(otherId, 500);
        // The chairman's review and edit both refuse the other union's record at zt 500, and its
        // zt is unchanged.
        assertEquals(1, chairman.map(BASE + "unionchairman/doReview", "id", otherId, "pass", 1).getInt("code"));
        assertEquals(1, chairman.map(BASE + "unionchairman/doEdit", "id", otherId).getInt("code"));
        assertEquals(500, row(otherId).getInt("zt"));
    }

    @Test
    public void reimbursementFormShowsEachDigitOfTheAmount() throws Exception {
        Client school = new Client("a06");
        String id = apply(new Client("h01"), "us12", "1", reason());
        setZt(id, 200);
        review(school, "schoolmanager", id, "pass", 2, "xghbzje", "1234.56");
        // The amount 1234.56 is shown one digit per table cell, so the extracted text has the six
        // digits separated by tabs, with no decimal point among them.
        assertTrue(text(school.download(BASE + "reading/doExport", "id", id)).contains("1\t2\t3\t4\t5\t6"));
    }
}
