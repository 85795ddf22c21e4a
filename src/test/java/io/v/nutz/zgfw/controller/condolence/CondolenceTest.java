package io.v.nutz.zgfw.controller.condolence;

import io.v.nutz.TestBase;
import org.junit.Test;
import org.nutz.lang.util.NutMap;

import static org.junit.Assert.assertEquals;

/**
 * Condolence (职工慰问): D2 and jobs C1–C9.
 */
public class CondolenceTest extends TestBase {

    static NutMap apply(Client applicant, String beUser) {
        return applicant.postJson("/platform/fw/condolence/apply/doAdd", NutMap.NEW()
                .setv("data", NutMap.NEW().setv("be_user", beUser).setv("type", "ct01").setv("way", "1").setv("reason", "住院"))
                .setv("sign", "data:image/png;base64,iVBORw0KGgo="));
    }

    @Test
    public void agendaCountsOnlyTheUsersMenus() {
        Client chairman = new Client("h04");
        String url = "/platform/condolence/agent/getagenda";
        int before = agendaCount(chairman.json(url), "待部门工会审核");
        assertEquals(0, apply(new Client("h01"), "us12").getInt("code"));
        assertEquals(before + 1, agendaCount(chairman.json(url), "待部门工会审核"));
        assertEquals(-1, agendaCount(chairman.json(url), "待校工会审核"));
    }

    @Test
    public void typeManagementRefusesADuplicateCode() {
        Client admin = new Client("admin");
        assertEquals(0, admin.map("/platform/condolence/type/doAdd", "name", "退休慰问", "code", "c1", "location", "9").getInt("code"));
        NutMap dup = admin.map("/platform/condolence/type/doAdd", "name", "另一个", "code", "c1");
        assertEquals("编码重复", dup.getString("msg"));
    }
}
