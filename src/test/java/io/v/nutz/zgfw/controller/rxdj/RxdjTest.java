/*
 * Drives the children's school registration endpoints through `Client` objects and checks the
 * outcome both in the JSON or page text that comes back and directly in the tables through
 * `dao()`. Static helpers post a registration in the same shape the apply page uses, look up its
 * id by the child's name, read raw rows and count attached files. `child()` gives each test a
 * fresh name, so rows left by other tests or runs don't collide. The tests share one database, so
 * to-do and dashboard counts are compared as a change from a value read first, not as absolute
 * numbers.
 */
package io.v.nutz.zgfw.controller.rxdj;

import io.v.nutz.TestBase;
import io.v.nutz.zgfw.model.rxdj.Fw_rxdj;
import org.apache.poi.xssf.extractor.XSSFExcelExtractor;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.Test;
import org.nutz.dao.Cnd;
import org.nutz.dao.entity.Record;
import org.nutz.lang.random.R;
import org.nutz.lang.util.NutMap;

import java.io.ByteArrayInputStream;
import java.time.Year;
import java.util.List;

import static org.junit.Assert.*;

/**
 * Children's school registration (子女入学登记): its to-do counts and pages.
 */
public class RxdjTest extends TestBase {
    /**
     * Read once from the system clock when the class loads; used for plan spans and for every year
     * filter below.
     */
    static final int YEAR = Year.now().getValue();

    /**
     * Posts the JSON body the apply page sends: `flag` false, a data map with fixed `dj_jzgid`
     * "us12" and `dj_szdw` "ut01", and three empty attachment arrays. It returns the parsed
     * response unchecked, so each caller asserts `code` 0 itself.
     */
    static NutMap register(Client member, String child, int djlx) {
        return member.postJson("/platform/zgfw/rxdjsq/doAdd", NutMap.NEW().setv("flag", false)
                .setv("data", NutMap.NEW().setv("dj_jzgid", "us12").setv("dj_szdw", "ut01").setv("dj_znname", child).setv("dj_djlx", djlx))
                .setv("hkfile", new Object[0]).setv("fcfile", new Object[0]).setv("qmkffile", new Object[0]));
    }

    static String child() {
        // "童" plus the first 8 characters of `R.UU16()`, so that the child's name alone can find
        // the row in `djid`.
        return "童" + R.UU16().substring(0, 8);
    }

    static String djid(String child) {
        // `Dao.fetch` gives null when no row has this name, and then `getDj_id` throws
        // `NullPointerException`, so call this only after a successful registration.
        return dao().fetch(Fw_rxdj.class, Cnd.where("dj_znname", "=", child)).getDj_id();
    }

    static String registered(String child) {
        // The code is asserted before the lookup so that a refused registration fails here, with
        // its response code, and not later as a null row in `djid`.
        assertEquals(0, register(new Client("h01"), child, 2).getInt("code"));
        return djid(child);
    }

    /** the plan of this year and type, open now (made here, or already made by another test) */
    static void openPlan(int lx) {
        // For year Y the plan runs from the start of Y-1 to the end of Y+1, so it is open whenever
        // the test runs. The reply isn't checked because a second add for the same year and type
        // answers code 2 (see the plan test) and leaves the first plan in place.
        new Client("admin").map("/platform/zgfw/rxdj/plan/doAdd", "bmyear", YEAR, "bmlx", lx,
                "bmkssj", (YEAR - 1) + "-01-01 00:00:00", "bmjssj", (YEAR + 1) + "-12-31 00:00:00", "bmkqzt", true);
    }

    static NutMap file(Client c, String name) {
        // The file's content is its own name as bytes, sent under the form field "file". The
        // "data" map of the reply is what the apply and edit bodies carry in their attachment
        // arrays.
        return Client.parse(c.upload("/platform/file/upload", "file", name, name.getBytes())).getAs("data", NutMap.class);
    }

    static boolean lists(NutMap res, String child) {
        // Reads data.list of a paged reply and matches on `dj_znname`. The child is the receiver
        // of `equals`, so a row with no name simply doesn't match.
        List<NutMap> rows = res.getAs("data", NutMap.class).getList("list", NutMap.class);
        return rows.stream().anyMatch(r -> child.equals(r.getString("dj_znname")));
    }

    static Record row(String id) {
        // A raw `Record` from fw_rxdj, read by column name; it is null once the row is deleted,
        // which the delete checks rely on.
        return dao().fetch("fw_rxdj", Cnd.where("dj_id", "=", id));
    }

    static int files(String id) {
        // Attachments are found through `reid` in sys_file, which holds the registration id.
        return dao().count("sys_file", Cnd.where("reid", "=", id));
    }

    @Test
    public void agendaCountsTheUnionsRegistrations() {
        Client chairman = new Client("h04");
        String url = "/platform/rxdj/agent/getagenda";
        // The count is read before registering because other tests also add registrations that
        // wait for the department review.
        int before = agendaCount(chairman.json(url), "待部门工会审核");
        assertEquals(0, register(new Client("h01"), "小明", 2).getInt("code"));
        assertEquals(before + 1, agendaCount(chairman.json(url), "待部门工会审核"));
    }

    @Test
    public void planIsAddedOnceWithItsNoticeToggledEditedAndDeleted() {
        Client admin = new Client("admin");
        assertTrue(admin.text("/platform/zgfw/rxdj/plan").contains("入学登记计划"));
        String p = "/platform/zgfw/rxdj/plan/";
        // Year 1990 keeps this plan apart from the current-year plans that `openPlan` makes.
        Object[] plan = {"bmyear", 1990, "bmlx", 2, "bmkssj", "1990-03-01 00:00:00", "bmjssj", "1990-04-01 00:00:00", "bmkqzt", true};
        assertEquals(0, admin.map(p + "doAdd", plan).getInt("code"));
        NutMap dup = admin.map(p + "doAdd", plan);
        // The same year and type sent a second time is refused with code 2 and the message below,
        // and no second row is added (the page query that follows finds one).
        assertEquals(2, dup.getInt("code"));
        assertEquals("本年度该计划已经创建！", dup.getString("msg"));
        // the members' notice is saved with one receiver per member
        String msgId = dao().fetch("sys_msg", Cnd.where("note", "=", "1990子女入学登记")).getString("id");
        assertEquals(dao().count("sys_user", Cnd.where("member", "=", 1)), dao().count("sys_msg_user", Cnd.where("msgId", "=", msgId)));

        List<NutMap> rows = admin.map(p + "pageData", "bmyear", 1990, "bmlx", 2, "pageNumber", 1, "pageSize", 10)
                .getAs("data", NutMap.class).getList("list", NutMap.class);
        assertEquals(1, rows.size());
        String id = rows.get(0).getString("id");
        // `bmkqzt` is sent as true, yet `findOne` then reports false: the open state flips from
        // its stored value and does not take the sent one.
        admin.map(p + "bmztChange", "id", id, "bmkqzt", true);
        assertFalse(admin.map(p + "findOne", "id", id).getAs("data", NutMap.class).getBoolean("bmkqzt"));
        // The edit sends no `bmkqzt`; only the moved start time is checked afterwards.
        assertEquals(0, admin.map(p + "doEdit", "id", id, "bmyear", 1990, "bmlx", 2, "bmkssj", "1990-03-02 00:00:00", "bmjssj", "1990-04-01 00:00:00").getInt("code"));
        assertEquals("1990-03-02 00:00:00", admin.map(p + "findOne", "id", id).getAs("data", NutMap.class).getString("bmkssj"));
        admin.map(p + "doDelete", "id", id);
        assertEquals(0, dao().count("fw_rxdj_year", Cnd.where("id", "=", id)));
    }

    @Test
    public void applyChecksTheOpenPlansAndTheSameNameAndSavesTheAttachments() {
        // Makes sure a type-2 plan is open now, so `planStatus` reports at least one open plan and
        // the registration below is accepted.
        openPlan(2);
        Client member = new Client("h01");
        assertTrue(member.text("/platform/zgfw/rxdjsq").contains("子女入学登记"));
        assertTrue(Client.parse(member.bytes("/platform/zgfw/rxdjsq/planStatus")).getInt("xx") >= 1);
        String child = child(), has = "/platform/zgfw/rxdjsq/hasDJ";
        // `hasDJ` answers 0 for a name the member hasn't registered and 1 after the add below, so
        // it can warn before a duplicate.
        assertEquals(0, member.map(has, "dj_jzgid", "us12", "dj_znname", child).getInt("data"));
        // One upload in each of the three attachment arrays; the file count below expects all
        // three, linked to the new registration.
        NutMap res = member.postJson("/platform/zgfw/rxdjsq/doAdd", NutMap.NEW().setv("flag", false)
                .setv("data", NutMap.NEW().setv("dj_jzgid", "us12").setv("dj_szdw", "ut01").setv("dj_znname", child).setv("dj_djlx", 2).setv("dj_znxb", "男"))
                .setv("hkfile", new Object[]{file(member, "hk.txt")}).setv("fcfile", new Object[]{file(member, "fc.txt")}).setv("qmkffile", new Object[]{file(member, "qm.txt")}));
        assertEquals(0, res.getInt("code"));
        assertEquals(1, member.map(has, "dj_jzgid", "us12", "dj_znname", child).getInt("data"));
        String id = djid(child);
        // A new registration starts at `dj_sqzt` 1, waiting for the department review.
        assertEquals(1, row(id).getInt("dj_sqzt"));
        assertEquals(3, files(id));
    }

    @Test
    public void myRegistrationsShowEditAndDelete() {
        Client member = new Client("h01");
        assertTrue(member.text("/platform/zgfw/rxdjxx").contains("我的入学登记"));
        String child = child(), id = registered(child), x = "/platform/zgfw/rxdjxx/";
        assertTrue(lists(member.map(x + "pageData", "year", YEAR, "searchName", "dj.dj_znname", "searchKeyword", child, "pageNumber", 1, "pageSize", 10), child));
        // Another member's list, with no filter and 100 rows per page, must not include this
        // child.
        assertFalse(lists(new Client("h01b").map(x + "pageData", "pageNumber", 1, "pageSize", 100), child));
        assertEquals("h01", member.map(x + "findOne", "id", id).getAs("data", NutMap.class).getAs("djuser", NutMap.class).getString("loginname"));
        // `findRxdj` adds the member's name (`jzgname`) to the registration.
        assertEquals("会员甲", member.map(x + "findRxdj", "dj_id", id).getAs("data", NutMap.class).getString("jzgname"));

        String renamed = child();
        // The edit renames the child and sends one new household file and no others. `registered`
        // attached none, so `findfjList` should then list exactly this one.
        NutMap res = member.postJson(x + "doEdit", NutMap.NEW().setv("data", NutMap.NEW().setv("dj_id", id).setv("dj_znname", renamed))
                .setv("hkfile", new Object[]{file(member, "hk2.txt")}).setv("fcfile", new Object[0]).setv("qmkffile", new Object[0]));
        assertEquals(0, res.getInt("code"));
        assertEquals(renamed, row(id).getString("dj_znname"));
        List<NutMap> fjs = member.map(x + "findfjList", "id", id).getList("data", NutMap.class);
        assertEquals(1, fjs.size());
        // The listed url is built to end with the stored `filepath`.
        assertTrue(fjs.get(0).getString("url").endsWith(fjs.get(0).getString("filepath")));

        // Deleting removes the row and its sys_file entries, as the next two checks show.
        member.map(x + "doDelete", "id", id);
        assertNull(row(id));
        assertEquals(0, files(id));
    }

    @Test
    public void departmentThenSchoolReviewWithTheirListsAndToDos() {
        Client chairman = new Client("h04"), school = new Client("a06");
        assertTrue(chairman.text("/platform/zgfw/rxdj/sh/fghindex").contains("部门工会审核"));
        assertTrue(school.text("/platform/zgfw/rxdj/sh/xghindex").contains("校工会审核"));
        String sh = "/platform/zgfw/rxdj/sh/", agenda = "/platform/rxdj/agent/getagenda", child = child(), id = registered(child);
        // Both to-do counts are read after registering, so the department review should take one
        // off `unit` and add one to `top`.
        int unit = agendaCount(chairman.json(agenda), "待部门工会审核"), top = agendaCount(school.json(agenda), "待校工会审核");
        // With `lx` 1 (department), `isAudit` 3 lists registrations still waiting and `isAudit` 2
        // lists reviewed ones. The approval below moves the child from the first list to the
        // second and into the school's waiting list (`lx` 2).
        assertTrue(lists(chairman.map(sh + "pageData", "lx", 1, "isAudit", 3, "pageNumber", 1, "pageSize", 100), child));

        assertEquals(0, chairman.map(sh + "dofghSh", "dj_id", id, "dj_sqzt", 2).getInt("code"));
        assertEquals("部门工会主席甲", row(id).getString("dj_fghshr"));
        assertFalse(lists(chairman.map(sh + "pageData", "lx", 1, "isAudit", 3, "pageNumber", 1, "pageSize", 100), child));
        assertTrue(lists(chairman.map(sh + "pageData", "lx", 1, "isAudit", 2, "pageNumber", 1, "pageSize", 100), child));
        assertTrue(lists(school.map(sh + "pageData", "lx", 2, "isAudit", 3, "pageNumber", 1, "pageSize", 100), child));
        assertEquals(unit - 1, agendaCount(chairman.json(agenda), "待部门工会审核"));
        assertEquals(top + 1, agendaCount(school.json(agenda), "待校工会审核"));
        // the school to-do leads to the school review page
        NutMap item = NutMap.WRAP((java.util.Map<String, Object>) ((List<?>) school.map(agenda).get("data")).get(0));
        assertEquals("/platform/zgfw/rxdj/sh/xghindex", item.getString("url"));

        // School approval sets `dj_sqzt` to 3 and records the reviewer's name, and the school
        // to-do count falls back to `top`.
        assertEquals(0, school.map(sh + "doxghSh", "dj_id", id, "dj_sqzt", 3).getInt("code"));
        assertEquals("校工会甲", row(id).getString("dj_xghshr"));
        assertTrue(lists(school.map(sh + "pageData", "lx", 2, "isAudit", 2, "pageNumber", 1, "pageSize", 100), child));
        assertEquals(top, agendaCount(school.json(agenda), "待校工会审核"));
        // `doch` sets the status back to 2 (as sent), which returns the registration to the school
        // stage.
        school.map(sh + "doch", "dj_id", id, "dj_sqzt", 2);
        assertEquals(2, row(id).getInt("dj_sqzt"));
    }

    @Test
    public void dashboardCountsTheYearsRegistrations() {
        Client admin = new Client("admin");
        // A random school name, so the per-school count for it in `getData4` can only be the one
        // registration made here.
        String k = "/platform/zgfw/jzgznbmdj/sjkb/", school = "校" + R.UU16().substring(0, 6);
        assertTrue(admin.text(k).contains("数据看板"));
        // The `value` of the first entry in `getData2` for the year, read before the mobile
        // submit, must grow by exactly 1 after it.
        int done = admin.map(k + "getData2", "year", YEAR).getAs("data", NutMap.class).getList("data", NutMap.class).get(0).getInt("value");
        new Client("h01").postJson("/platform/zgfw/mobile/rxdj/doSubmit", NutMap.NEW().setv("data", NutMap.NEW()
                .setv("dj_jzgid", "us12").setv("dj_tbrfgh", "un01").setv("dj_znname", child()).setv("dj_djlx", 2).setv("dj_sqxx", school).setv("dj_sqxx_name", school)));
        NutMap d1 = admin.map(k + "getData1").getAs("data", NutMap.class);
        // `getData1` answers eleven years.
        assertEquals(11, d1.getList("years", Integer.class).size());
        assertEquals(done + 1, admin.map(k + "getData2", "year", YEAR).getAs("data", NutMap.class).getList("data", NutMap.class).get(0).getInt("value"));
        assertTrue(admin.map(k + "getData4", "year", YEAR).getList("data", NutMap.class).stream().anyMatch(r -> school.equals(r.getString("name")) && r.getInt("value") == 1));
        assertFalse(admin.map(k + "getData3", "year", YEAR).getList("data", NutMap.class).isEmpty());
        assertFalse(admin.map(k + "getData5", "year", YEAR).getList("data", NutMap.class).isEmpty());
    }

    @Test
    public void queryListsAndExportsTheSheets() throws Exception {
        Client chairman = new Client("h04"), admin = new Client("admin");
        assertTrue(chairman.text("/platform/zgfw/rxdj/zhcx").contains("入学登记查询"));
        String child = child(), z = "/platform/zgfw/rxdj/zhcx/";
        registered(child);
        assertTrue(lists(chairman.map(z + "pageData", "year", YEAR, "djlx", 2, "searchName", "dj.dj_znname", "searchKeyword", child, "pageNumber", 1, "pageSize", 10), child));
        // The export is an xlsx body, opened with POI and flattened to text for the checks. Type 2
        // holds its label, the new child and the department-union seal line.
        String ysx = new XSSFExcelExtractor(new XSSFWorkbook(new ByteArrayInputStream(chairman.bytes(z + "doExport", "year", YEAR, "djlx", 2)))).getText();
        assertTrue(ysx.contains("幼升小") && ysx.contains(child) && ysx.contains("部门工会 （单位公章）："));
        // The type-3 export, taken as admin, has its own label, not this type-2 child, and no seal
        // line.
        String xsc = new XSSFExcelExtractor(new XSSFWorkbook(new ByteArrayInputStream(admin.bytes(z + "doExport", "year", YEAR, "djlx", 3)))).getText();
        assertTrue(xsc.contains("小升初") && !xsc.contains(child) && !xsc.contains("部门工会 （单位公章）："));
    }

    @Test
    public void mobileRegistrationFindsTheMemberAndThePlanAndSubmitsAndEdits() {
        // A type-1 plan must be open, so `getFlag` for `lx` 1 reports at least one.
        openPlan(1);
        Client member = new Client("h01b");
        String m = "/platform/zgfw/mobile/rxdj/", child = child();
        assertTrue(member.text(m + "kindergarten").contains("幼儿园入学登记"));
        assertTrue(member.text(m + "psms").contains("小升初"));
        NutMap me = member.map(m + "getUserInfo").getAs("data", NutMap.class);
        // The member's union id found here is sent as `dj_tbrfgh` on the submit below.
        assertEquals("un02", me.getString("unionid"));
        assertEquals("us13", member.map(m + "queryUserByLoginname", "loginname", "h01b", "member", true).getAs("data", NutMap.class).getString("id"));
        // Asked with `member` true, a login that isn't among the members gives no data.
        assertNull(member.map(m + "queryUserByLoginname", "loginname", "a06", "member", true).get("data"));
        assertTrue(member.map(m + "getFlag", "lx", 1).getInt("data") >= 1);

        // The mobile submit sends only a household file, so exactly one attachment follows.
        assertEquals(0, member.postJson(m + "doSubmit", NutMap.NEW().setv("data", NutMap.NEW().setv("dj_jzgid", "us13").setv("dj_szdw", "ut02")
                .setv("dj_tbrfgh", me.getString("unionid")).setv("dj_znname", child).setv("dj_djlx", 1).setv("dj_sqxx", "幼儿园甲"))
                .setv("hkfile", new Object[]{file(member, "hk.txt")})).getInt("code"));
        String id = djid(child);
        assertEquals(1, row(id).getInt("dj_sqzt"));
        assertEquals(1, files(id));
        // The edit changes the phone number and sends two files; the test then expects two
        // attachments on the registration.
        assertEquals(0, member.postJson(m + "doEdit", NutMap.NEW().setv("data", NutMap.NEW().setv("dj_id", id).setv("dj_lxdh", "135"))
                .setv("fcfile", new Object[]{file(member, "fc.txt"), file(member, "fc2.txt")})).getInt("code"));
        assertEquals(2, files(id));
    }

    @Test
    public void mobileListAndDetailPagesOpen() {
        Client member = new Client("h01");
        String id = registered(child());
        // The mobile list page loads its rows from the desktop `rxdjxx` pageData endpoint.
        assertTrue(member.text("/platform/zgfw/mobile/rxdj/apply").contains("/platform/zgfw/rxdjxx/pageData"));
        assertTrue(member.text("/platform/zgfw/mobile/rxdj/apply/info", "dj_id", id).contains("登记详情"));
    }

    @Test
    public void mobileReviewListsOpenTheRightPageAndReview() {
        Client chairman = new Client("h04"), school = new Client("a06");
        String a = "/platform/zgfw/mobile/rxdj/audit/", child = child(), id = registered(child);
        assertTrue(chairman.text(a + "auditList").contains("入学登记审核"));
        assertTrue(chairman.text(a + "unit").contains("部门工会审核"));
        assertTrue(school.text(a + "school").contains("校工会审核"));
        // The mobile list takes `isAudit` as a boolean: false for waiting, true for reviewed.
        assertTrue(lists(chairman.map(a + "pageData", "lx", 1, "isAudit", false, "pageNumber", 1, "pageSize", 100), child));
        assertEquals(1, chairman.map(a + "GetRxdjDjSqzt", "dj_id", id).getInt("data"));
        // The same `auditHtml` request gives the department review page to the chairman and the
        // detail page to the member, so the page chosen depends on who asks.
        assertTrue(chairman.text(a + "auditHtml", "dj_sqzt", 1, "dj_id", id).contains("<title>部门工会审核"));
        assertTrue(new Client("h01").text(a + "auditHtml", "dj_sqzt", 1, "dj_id", id).contains("<title>登记详情"));

        chairman.map("/platform/zgfw/rxdj/sh/dofghSh", "dj_id", id, "dj_sqzt", 2);
        assertTrue(lists(chairman.map(a + "pageData", "lx", 1, "isAudit", true, "pageNumber", 1, "pageSize", 100), child));
        assertTrue(lists(school.map(a + "pageData", "lx", 2, "isAudit", false, "pageNumber", 1, "pageSize", 100), child));
        assertTrue(school.text(a + "auditHtml", "dj_sqzt", 2, "dj_id", id).contains("<title>校工会审核"));
        // After both reviews the school's reviewed list holds the child and `findOne` reports
        // status 3.
        school.map("/platform/zgfw/rxdj/sh/doxghSh", "dj_id", id, "dj_sqzt", 3);
        assertTrue(lists(school.map(a + "pageData", "lx", 2, "isAudit", true, "pageNumber", 1, "pageSize", 100), child));
        assertEquals(3, school.map(a + "findOne", "dj_id", id).getAs("data", NutMap.class).getInt("dj_sqzt"));
    }

    @Test
    public void reviewsAndPlansNeedTheirPermissionAndTheUnion() {
        Client member = new Client("h01"), chairman = new Client("h04");
        String id = registered(child()), sh = "/platform/zgfw/rxdj/sh/", p = "/platform/zgfw/rxdj/plan/";
        // A client made with "h01" must get a 302 from each review action, whatever status it
        // sends, and the status must stay at 1.
        for (String url : new String[]{sh + "doch", sh + "dofghSh", sh + "doxghSh"}) {
            member.bytes(url, "dj_id", id, "dj_sqzt", 3);
            assertEquals(url, 302, member.status);
        }
        assertEquals(1, row(id).getInt("dj_sqzt"));
        // Adding a plan without the right also answers 302, and no plan for 1991 is written.
        member.bytes(p + "doAdd", "bmyear", 1991, "bmlx", 2);
        assertEquals(302, member.status);
        assertEquals(0, dao().count("fw_rxdj_year", Cnd.where("bmyear", "=", 1991)));
        // 部门工会主席只审核本工会的登记
        String other = child();
        new Client("h01b").postJson("/platform/zgfw/mobile/rxdj/doSubmit", NutMap.NEW().setv("data", NutMap.NEW()
                .setv("dj_jzgid", "us13").setv("dj_tbrfgh", "un02").setv("dj_znname", other).setv("dj_djlx", 2)));
        // A registration filed under union un02 is refused with code 1 for this chairman and keeps
        // status 1.
        assertEquals(1, chairman.map(sh + "dofghSh", "dj_id", djid(other), "dj_sqzt", 2).getInt("code"));
        assertEquals(1, row(djid(other)).getInt("dj_sqzt"));
        // 检索字段只取页面给出的列
        assertTrue(lists(chairman.map(sh + "pageData", "lx", 1, "isAudit", 3, "searchName", "ur.loginname", "searchKeyword", "无此人", "pageNumber", 1, "pageSize", 100), row(id).getString("dj_znname")));
    }

    @Test
    public void othersRegistrationsCannotBeEditedOrDeleted() {
        Client other = new Client("h01b");
        String id = registered(child()), x = "/platform/zgfw/rxdjxx/";
        // One edit body, sent by a member other than the owner to both the desktop and the mobile
        // edit endpoint.
        NutMap edit = NutMap.NEW().setv("data", NutMap.NEW().setv("dj_id", id).setv("dj_lxdh", "1")).setv("hkfile", new Object[0]);
        assertEquals(1, other.postJson(x + "doEdit", edit).getInt("code"));
        assertEquals(1, other.postJson("/platform/zgfw/mobile/rxdj/doEdit", edit).getInt("code"));
        assertEquals(1, other.map(x + "doDelete", "id", id).getInt("code"));
        // All the refusals leave the phone number unset.
        assertNull(row(id).getString("dj_lxdh"));
        assertEquals(1, other.map(x + "findRxdj", "dj_id", id).getInt("code"));
    }
}
