/*
 * Exercises the recuperation pages under L, covering activities with per-union quotas and files,
 * union sign-up, quota nominations, personal forms, the department review, the school review and
 * statistics, mostly by comparing joined values from JSON rows. rows accepts data that is either a
 * list or a page map holding one, col joins a column sorted so row order does not matter, and row
 * picks the first row with a given value. activity creates a fresh activity and finds it by a
 * unique name; form builds on that by nominating us12 and then filling the form, which several
 * tests use as their starting point. bmzt values the tests rely on are 6 after nomination, 1 after
 * the form is filled, 3 after the department passes it, and 4 or 5 after the school refuses or
 * passes it.
 */
package io.v.nutz.zgfw.controller.lxy;

import io.v.nutz.TestBase;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Sheet;
import org.junit.Test;
import org.nutz.dao.Chain;
import org.nutz.dao.Cnd;
import org.nutz.lang.random.R;
import org.nutz.lang.util.NutMap;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Recuperation (疗休养): its to-do counts and pages.
 */
public class LxyTest extends TestBase {
    /**
     * Every page path used below starts with this prefix.
     */
    static final String L = "/platform/zgfw/lxy/";

    @Test
    public void agendaCountsPeopleAndUnionsInReview() {
        Client admin = new Client("admin");
        String url = "/platform/lxy/agent/getagenda";
        // Counts are read before inserting and compared afterwards, so existing rows do not affect
        // the result.
        int people = agendaCount(admin.json(url), "待部门工会审核"), unions = agendaCount(admin.json(url), "待校工会审核");
        // One bmlx 2 row at bmzt 1 adds one to the department count.
        dao().insert("lxy_bm", Chain.make("hdid", "d4").add("userid", "us12").add("ghid", "un01").add("bmzt", 1).add("bmlx", 2));
        // Two bmlx 1 rows at bmzt 3 in the same union un01 raise the school count by only one,
        // because that count is of unions, not people.
        dao().insert("lxy_bm", Chain.make("hdid", "d4").add("userid", "us03").add("ghid", "un01").add("bmzt", 3).add("bmlx", 1));
        dao().insert("lxy_bm", Chain.make("hdid", "d4").add("userid", "us04").add("ghid", "un01").add("bmzt", 3).add("bmlx", 1));
        assertEquals(people + 1, agendaCount(admin.json(url), "待部门工会审核"));
        assertEquals(unions + 1, agendaCount(admin.json(url), "待校工会审核"));
        // For h04 the agenda list is empty.
        assertEquals(0, ((java.util.List<?>) new Client("h04").map(url).get("data")).size());
    }

    @SuppressWarnings("unchecked")
    static List<NutMap> rows(NutMap res) {
        Object d = res.get("data");
        // Paged answers wrap the rows as data.list, and plain lists are data itself; both end up
        // as the same list here.
        if (d instanceof Map && ((Map<String, Object>) d).containsKey("list")) {
            d = ((Map<String, Object>) d).get("list");
        }
        List<NutMap> out = new ArrayList<>();
        // Any other shape of data makes this cast throw, which fails the test.
        for (Object o : (List<Object>) d) {
            out.add(NutMap.WRAP((Map<String, Object>) o));
        }
        return out;
    }

    @SuppressWarnings("unchecked")
    static NutMap data(NutMap res) {
        return NutMap.WRAP((Map<String, Object>) res.get("data"));
    }

    /** the values of one key, sorted and joined: "us05,us06" */
    static String col(List<NutMap> rows, String key) {
        // A null value among the rows makes sorted throw NullPointerException; no rows gives the
        // empty string.
        return rows.stream().map(r -> r.getString(key)).sorted().collect(Collectors.joining(","));
    }

    static NutMap row(List<NutMap> rows, String key, String value) {
        // Answers null when nothing matches, so callers that chain a getter on it fail with
        // NullPointerException.
        return rows.stream().filter(r -> value.equals(r.getString(key))).findFirst().orElse(null);
    }

    /** a new activity with its quotas for un01 and un02 and one file, as the page makes it; answers its id */
    static String activity(int un01, int un02) {
        Client a06 = new Client("a06");
        // nanoTime makes the name unique, so the lookup by name finds this activity only.
        String name = "疗休养" + System.nanoTime();
        // mefp is sent twice, one JSON per union, and the 2099 dates keep the sign-up deadline
        // bmjzsj in the future so the activity counts as open.
        NutMap res = Client.parse(a06.upload(L + "hd/doAdd", "files", "行程.txt", "行程".getBytes(StandardCharsets.UTF_8),
                "name", name, "hdcd", "杭州", "hdkssj", "2099-06-01", "hdjssj", "2099-06-05", "bmjzsj", "2099-05-01",
                "mefp", "{\"ghid\":\"un01\",\"number\":" + un01 + "}", "mefp", "{\"ghid\":\"un02\",\"number\":" + un02 + "}"));
        assertEquals(0, res.getInt("code"));
        return row(rows(a06.map(L + "common/getHdList")), "name", name).getString("id");
    }

    /** h04 nominates h01, who fills the form with an honour and a file; answers the form's id */
    static String form(Client h01, String hd) {
        // Nomination must come before the form: afterwards the row exists at bmzt 6 with no gid,
        // and doAdd fills it in.
        new Client("h04").map(L + "metj/tj", "hdid", hd, "unionid", "un01", "users", "us12");
        NutMap res = Client.parse(h01.upload(L + "grbm/doAdd", "fileList", "证书.pdf", new byte[]{1},
                "hdid", hd, "ghid", "un01", "userid", "us12", "loginname", "h01", "username", "会员甲", "zw", "教授", "chry", "[{\"shry\":\"优秀教师\"}]"));
        assertEquals(0, res.getInt("code"));
        // The form id is read from the member's own list; gid is null until doAdd has run.
        return row(rows(h01.map(L + "grbm/pageData", "pageNumber", 1, "pageSize", 100)), "hdid", hd).getString("gid");
    }

    static NutMap numbers(Client c, String page, String hd) {
        // Always asks for union un01.
        return data(c.map(L + page + "/getNumberData", "unionid", "un01", "hdid", hd));
    }

    @Test
    public void activityManagementKeepsQuotasAndFiles() {
        Client a06 = new Client("a06");
        String hd = activity(3, 1);
        int year = Calendar.getInstance().get(Calendar.YEAR);
        assertEquals(hd, col(rows(a06.map(L + "hd/pageData", "hdcd", hd, "year", year, "pageNumber", 1, "pageSize", 10)), "id"));
        assertTrue(row(rows(a06.map(L + "hd/getUnions")), "id", "un01").getInt("membercount") > 0);
        // The past quotas 3 and 1 come back sorted as "1,3".
        assertEquals("1,3", col(rows(a06.map(L + "hd/getPastQuota", "pastQuota", hd)), "number"));
        // Only un01's quota changes to 5, so the quotas read "1,5" and un02 keeps 1.
        a06.map(L + "hd/doEditMefp", "mefp", "{\"hdid\":\"" + hd + "\",\"ghid\":\"un01\",\"number\":5}");
        NutMap info = data(a06.map(L + "common/getHdInfo", "id", hd));
        assertEquals("1,5", col(rows(NutMap.NEW().setv("data", info.get("mefp"))), "number"));
        String file = rows(NutMap.NEW().setv("data", info.get("files"))).get(0).getString("id");
        // delFiles removes the first file by id while the upload adds a new one, leaving only
        // 须知.txt.
        Client.parse(a06.upload(L + "hd/doEdit", "files", "须知.txt", new byte[]{1}, "id", hd, "hdcd", "黄山", "delFiles", file));
        info = data(a06.map(L + "common/getHdInfo", "id", hd));
        assertEquals("黄山", info.getString("hdcd"));
        assertEquals("须知.txt", col(rows(NutMap.NEW().setv("data", info.get("files"))), "filename"));
        assertEquals(0, a06.map(L + "hd/delete", "id", hd).getInt("code"));
        // Deleting the activity also deletes its quotas and files, so the sum of both counts is 0.
        assertEquals(0, dao().count("lxy_mefp", Cnd.where("hdid", "=", hd)) + dao().count("sys_file", Cnd.where("reid", "=", hd)));
    }

    @Test
    public void lookUpsListActivitiesOpenForSignUp() {
        Client a06 = new Client("a06");
        String hd = activity(2, 0);
        assertEquals("杭州", row(rows(a06.map(L + "common/getlxyHdCd")), "id", hd).getString("hdcd"));
        assertTrue(row(rows(a06.map(L + "common/getNowHdList")), "id", hd) != null);
        // A deadline in the past takes the activity off the open list but not off the full list;
        // an empty delFiles deletes nothing.
        a06.upload(L + "hd/doEdit", "files", "a.txt", new byte[]{1}, "id", hd, "bmjzsj", "2000-01-01", "delFiles", "");
        assertEquals(null, row(rows(a06.map(L + "common/getNowHdList")), "id", hd));
        assertTrue(row(rows(a06.map(L + "common/getHdList")), "id", hd) != null);
    }

    @Test
    public void unionSignUpWithAndWithoutReview() {
        Client h04 = new Client("h04");
        String hd = activity(3, 0);
        NutMap quota = rows(h04.map(L + "ghbm/pageData", "hdid", hd, "pageNumber", 1, "pageSize", 10)).get(0);
        assertEquals("un01", quota.getString("ghid"));
        assertEquals(3, quota.getInt("remain"));
        assertTrue(col(rows(h04.map(L + "ghbm/getNotApply", "unionid", "un01", "hdid", hd, "checks", "honer")), "id").contains("us12"));
        // The query dz01 matches us05 only among un01's members.
        assertEquals("us05", col(rows(h04.map(L + "ghbm/getUser", "sign", 0, "unionid", "un01", "hdid", hd, "query", "dz01", "pageNumber", 1, "pageSize", 10)), "id"));
        // without review: selected, no quota taken
        h04.map(L + "ghbm/bm", "hdid", hd, "unionid", "un01", "users[]", new String[]{"us05", "us06"}, "flag", false);
        List<NutMap> has = rows(h04.map(L + "ghbm/getHasApply", "unionid", "un01", "hdid", hd));
        assertEquals("us05,us06", col(has, "id"));
        assertEquals(null, has.get(0).get("bmzt"));
        assertEquals(3, numbers(h04, "ghbm", hd).getInt("kxz"));
        // with review: the selection is replaced, the quota taken
        h04.map(L + "ghbm/bm", "hdid", hd, "unionid", "un01", "users[]", "us07", "flag", true);
        NutMap n = numbers(h04, "ghbm", hd);
        assertEquals("1 2 us07", n.getInt("dsh") + " " + n.getInt("kxz") + " " + col(rows(NutMap.NEW().setv("data", n.get("multiple"))), "id"));
        NutMap signed = rows(h04.map(L + "ghbm/findBm", "ghId", "un01", "hdId", hd)).get(0);
        assertEquals("us07 3", signed.getString("uid") + " " + signed.getInt("bmzt"));
        // A reviewed sign-up also creates a lxy_grxx row with the same id.
        assertEquals(1, dao().count("lxy_grxx", Cnd.where("id", "=", signed.getString("id")).and("hdid", "=", hd)));
        // Two people now hold quota, so remain is 3 − 2 = 1 and reviewnum 2.
        h04.map(L + "ghbm/doEdit", "hdid", hd, "unionid", "un01", "users", new String[]{"us07", "us05"});
        quota = rows(h04.map(L + "ghbm/pageData", "hdid", hd, "pageNumber", 1, "pageSize", 10)).get(0);
        assertEquals("1 2", quota.getInt("remain") + " " + quota.getInt("reviewnum"));
    }

    @Test
    public void quotaRecommendationNominatesMembers() {
        Client h04 = new Client("h04");
        String hd = activity(2, 0);
        assertEquals(2, rows(h04.map(L + "metj/pageData", "hdid", hd, "pageNumber", 1, "pageSize", 10)).get(0).getInt("remain"));
        // The search is limited to un01, so us13, a member of un02 in the school review test, is
        // not found.
        String found = col(rows(h04.map(L + "metj/findUser", "ghId", "un01", "searchQuery", "会员")), "userid");
        assertTrue(found.contains("us12") && !found.contains("us13"));
        assertEquals("us11", col(rows(h04.map(L + "metj/getUser", "sign", 0, "unionid", "un01", "hdid", hd, "query", "sp03", "checks", "", "pageNumber", 1, "pageSize", 10)), "id"));
        // Nominating us12 leaves kxz 2 − 1 = 1.
        h04.map(L + "metj/tj", "hdid", hd, "unionid", "un01", "users", "us12");
        NutMap n = numbers(h04, "metj", hd);
        assertEquals("1 us12", n.getInt("kxz") + " " + col(rows(NutMap.NEW().setv("data", n.get("multiple"))), "id"));
        // doEdit replaces us12 with us11, who is then at bmzt 6.
        h04.map(L + "metj/doEdit", "hdid", hd, "unionid", "un01", "users", "us11");
        NutMap nominated = rows(h04.map(L + "metj/findBm", "ghId", "un01", "hdId", hd)).get(0);
        assertEquals("us11 6", nominated.getString("id") + " " + nominated.getInt("bmzt"));
    }

    @Test
    public void personalFormWithHonoursAndFiles() {
        Client h01 = new Client("h01");
        String hd = activity(2, 0);
        new Client("h04").map(L + "metj/tj", "hdid", hd, "unionid", "un01", "users", "us12");
        NutMap mine = row(rows(h01.map(L + "grbm/pageData", "pageNumber", 1, "pageSize", 100)), "hdid", hd);
        assertEquals("6 null", mine.getInt("bmzt") + " " + mine.get("gid"));
        String id = form(h01, hd);
        mine = row(rows(h01.map(L + "grbm/pageData", "pageNumber", 1, "pageSize", 100)), "hdid", hd);
        // Filling the form moves bmzt from 6 to 1 and stores the position and honours.
        assertEquals("1 教授", mine.getInt("bmzt") + " " + mine.getString("zw"));
        assertTrue(mine.getString("chry").contains("优秀教师"));
        NutMap one = data(h01.map(L + "grbm/findOne", "id", id));
        String cert = rows(NutMap.NEW().setv("data", one.get("files"))).get(0).getString("id");
        // The edit removes the certificate by id and adds 体检.txt, so only the new file remains.
        h01.upload(L + "grbm/doEdit", "fileList", "体检.txt", new byte[]{1}, "id", id, "hdid", hd, "userid", "us12", "zw", "副教授", "delFiles", cert);
        one = data(h01.map(L + "grbm/findOne", "id", id));
        assertEquals("副教授 体检.txt", one.getString("zw") + " " + col(rows(NutMap.NEW().setv("data", one.get("files"))), "filename"));
    }

    @Test
    public void departmentUnionReviewPassesTheForm() {
        Client h04 = new Client("h04");
        String hd = activity(2, 0), id = form(new Client("h01"), hd);
        // A second form on another activity checks that the list is limited to the requested hdid.
        form(new Client("h01"), activity(2, 0));
        assertEquals(id, col(rows(h04.map(L + "fghsh/pageData", "hdid", hd, "pageNumber", 1, "pageSize", 100)), "id"));
        NutMap info = data(h04.map(L + "fghsh/getBmInfo", "id", id));
        assertEquals("证书.pdf", col(rows(NutMap.NEW().setv("data", info.get("files"))), "filename"));
        // bmzt 3 passes us12, which drops the form from the department queue and shows as one
        // waiting for school review.
        h04.map(L + "fghsh/sh", "hdid", hd, "uid", "us12", "bmzt", 3);
        assertEquals(0, rows(h04.map(L + "fghsh/pageData", "hdid", hd, "pageNumber", 1, "pageSize", 100)).size());
        assertEquals(1, numbers(h04, "metj", hd).getInt("dsh"));
    }

    @Test
    public void schoolUnionReviewPerPersonPerUnionAndAll() {
        Client a06 = new Client("a06");
        String hd = activity(2, 1);
        // us08 在别的活动里另有两份表，编号排在前后两端
        dao().insert("lxy_grxx", Chain.make("id", "000" + R.UU16()).add("userid", "us08").add("hdid", "other"));
        dao().insert("lxy_grxx", Chain.make("id", "zzz" + R.UU16()).add("userid", "us08").add("hdid", "other"));
        // flag true sends both unions straight into school review at bmzt 3.
        a06.map(L + "ghbm/bm", "hdid", hd, "unionid", "un01", "users[]", new String[]{"us08", "us09"}, "flag", true);
        a06.map(L + "ghbm/bm", "hdid", hd, "unionid", "un02", "users[]", "us13", "flag", true);
        // page[3] is the isAudit value, changed further down to read the other list.
        Object[] page = {"hdid", hd, "isAudit", 3, "pageNumber", 1, "pageSize", 10};
        assertEquals("un01,un02", col(rows(a06.map(L + "xghsh/pageData", page)), "ghid"));
        List<NutMap> people = rows(a06.map(L + "xghsh/findBm", "ghId", "un01", "hdId", hd, "pageNumber", 1, "pageSize", 10));
        assertEquals("us08,us09", col(people, "uid"));
        // grsh reviews one person and sh reviews a list of users; once both un01 members have a
        // result, un01 leaves the isAudit 3 list.
        a06.map(L + "xghsh/grsh", "hdid", hd, "ghid", "un01", "userid", "us08", "bmzt", 4);
        a06.map(L + "xghsh/sh", "hdid", hd, "ghid", "un01", "users", "us09", "bmzt", 5);
        assertEquals("un02", col(rows(a06.map(L + "xghsh/pageData", page)), "ghid"));
        // yjSh reviews a whole union at once, given as a JSON union and activity.
        a06.map(L + "xghsh/yjSh", "maps", "{\"ghid\":\"un02\",\"hdid\":\"" + hd + "\"}");
        page[3] = 2;
        // The un02 row at isAudit 2 carries us13's name.
        assertEquals("会员乙", row(rows(a06.map(L + "xghsh/pageData", page)), "ghid", "un02").getString("username"));
        String form = row(people, "uid", "us08").getString("id");
        a06.map(L + "xghsh/doDelete", "id", form, "unionid", "un01", "userid", "us08", "hdid", hd);
        people = rows(a06.map(L + "xghsh/findBm", "ghId", "un01", "hdId", hd, "pageNumber", 1, "pageSize", 10));
        assertEquals("us09 5", col(people, "uid") + " " + people.get(0).getInt("bmzt"));
        assertEquals(0, dao().count("lxy_grxx", Cnd.where("id", "=", form)));
        // Both of us08's forms in the other activity survive, so the delete removed only the form
        // it was given by id.
        assertEquals(2, dao().count("lxy_grxx", Cnd.where("userid", "=", "us08").and("hdid", "=", "other")));
    }

    @Test
    public void statisticsListAndExportThePassed() throws Exception {
        Client a06 = new Client("a06");
        String hd = activity(2, 0), name = data(a06.map(L + "common/getHdInfo", "id", hd)).getString("name");
        form(new Client("h01"), hd);
        // The full pass path is form, department pass at bmzt 3 and school pass at bmzt 5; only
        // then does the member appear in the statistics.
        new Client("h04").map(L + "fghsh/sh", "hdid", hd, "uid", "us12", "bmzt", 3);
        a06.map(L + "xghsh/grsh", "hdid", hd, "ghid", "un01", "userid", "us12", "bmzt", 5);
        assertTrue(row(rows(a06.map(L + "hdtj/getLxyHd", "year", Calendar.getInstance().get(Calendar.YEAR))), "id", hd) != null);
        NutMap passed = rows(a06.map(L + "hdtj/pageData", "hdid", hd, "ghid", "un01", "searchKey", "会员", "pageNumber", 1, "pageSize", 10)).get(0);
        assertEquals("h01 机关部门工会", passed.getString("loginname") + " " + passed.getString("unionname"));
        String refused = activity(2, 0);
        form(new Client("h01"), refused);
        // A school refusal at bmzt 4 keeps the member out of the statistics list.
        a06.map(L + "xghsh/grsh", "hdid", refused, "ghid", "un01", "userid", "us12", "bmzt", 4);
        assertEquals(0, rows(a06.map(L + "hdtj/pageData", "hdid", refused, "pageNumber", 1, "pageSize", 10)).size());
        byte[] xls = a06.download(L + "hdtj/doExport", "hdid", hd, "hdname", name);
        Sheet sheet = new HSSFWorkbook(new ByteArrayInputStream(xls)).getSheetAt(0);
        // Row 0 holds the activity name as a title, and the data starts at row 2.
        assertEquals(name, sheet.getRow(0).getCell(0).getStringCellValue());
        assertEquals("1 会员甲 优秀教师", sheet.getRow(2).getCell(0).getStringCellValue() + " " + sheet.getRow(2).getCell(3).getStringCellValue()
                + sheet.getRow(2).getCell(12).getStringCellValue());
    }

    @Test
    public void actionsNeedThePageAndTheOwnFormOrUnion() {
        Client h01 = new Client("h01"), h04 = new Client("h04"), h01b = new Client("h01b");
        // file belongs to the activity, not to the form, and is used further down to check that a
        // form edit cannot delete it.
        String hd = activity(2, 1), id = form(h01, hd), file = dao().fetch("sys_file", Cnd.where("reid", "=", hd)).getString("id");
        h01.bytes(L + "fghsh/sh", "hdid", hd, "uid", "us12", "bmzt", 2);
        h04.bytes(L + "xghsh/grsh", "hdid", hd, "ghid", "un01", "userid", "us12", "bmzt", 4);
        h01.bytes(L + "hd/delete", "id", hd);
        // All three calls redirect with 302, and the activity's sign-up row is still at bmzt 1.
        assertEquals("302 302 1", h01.status + " " + h04.status + " " + dao().count("lxy_bm", Cnd.where("hdid", "=", hd).and("bmzt", "=", 1)));
        // h04 may not sign up members of un02 and gets code 1.
        assertEquals(1, h04.map(L + "ghbm/bm", "hdid", hd, "unionid", "un02", "users[]", "us13", "flag", true).getInt("code"));
        assertEquals(1, h01b.map(L + "grbm/findOne", "id", id).getInt("code"));
        // h01b's edit of h01's form is refused, so the position stays 教授.
        h01b.upload(L + "grbm/doEdit", "fileList", "a.txt", new byte[]{1}, "id", id, "hdid", hd, "userid", "us12", "zw", "改");
        // 只删本报名的附件
        h01.upload(L + "grbm/doEdit", "fileList", "b.txt", new byte[]{1}, "id", id, "hdid", hd, "userid", "us12", "delFiles", file);
        assertEquals("教授 1", dao().fetch("lxy_grxx", Cnd.where("id", "=", id)).getString("zw") + " " + dao().count("sys_file", Cnd.where("id", "=", file)));
    }

    @Test
    public void optionalFieldsLeftEmpty() {
        Client a06 = new Client("a06"), h01 = new Client("h01");
        String hd = activity(2, 0), id = form(h01, hd);
        // The activity edit omits delFiles and uses a file name without an extension, and still
        // answers 0.
        assertEquals(0, Client.parse(a06.upload(L + "hd/doEdit", "files", "README", new byte[]{1}, "id", hd, "hdcd", "苏州")).getInt("code"));
        assertEquals(0, Client.parse(h01.upload(L + "grbm/doEdit", "fileList", "c.txt", new byte[]{1}, "id", id, "hdid", hd, "userid", "us12", "zw", "讲师")).getInt("code"));
        // query, checks and isAudit are all left out and each action still answers 0.
        assertEquals(0, a06.map(L + "metj/getUser", "sign", 0, "unionid", "un01", "hdid", hd, "pageNumber", 1, "pageSize", 10).getInt("code"));
        assertEquals(0, a06.map(L + "xghsh/pageData", "hdid", hd, "pageNumber", 1, "pageSize", 10).getInt("code"));
        a06.map(L + "ghbm/bm", "hdid", hd, "unionid", "un01", "users[]", "us05", "flag", false);
        // A call with no users clears the flag false selection, so no null-bmzt sign-up rows are
        // left.
        a06.map(L + "ghbm/bm", "hdid", hd, "unionid", "un01", "flag", false);
        assertEquals(0, dao().count("lxy_bm", Cnd.where("hdid", "=", hd).and("bmzt", "is", null)));
        // 页面没有的列不参与排序
        assertEquals(0, a06.map(L + "hd/pageData", "pageOrderName", "unionname", "pageOrderBy", "asc", "pageNumber", 1, "pageSize", 10).getInt("code"));
        assertEquals(0, a06.map(L + "metj/pageData", "hdid", hd, "pageOrderName", "gid", "pageOrderBy", "asc", "pageNumber", 1, "pageSize", 10).getInt("code"));
    }
}
