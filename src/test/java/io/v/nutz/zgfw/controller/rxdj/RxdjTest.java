package io.v.nutz.zgfw.controller.rxdj;

import io.v.nutz.TestBase;
import org.junit.Test;
import org.nutz.lang.util.NutMap;

import static org.junit.Assert.assertEquals;

/**
 * Children's school registration (子女入学登记): D5 and jobs R1–R9.
 */
public class RxdjTest extends TestBase {

    static NutMap register(Client member, String child, int djlx) {
        return member.postJson("/platform/zgfw/rxdjsq/doAdd", NutMap.NEW().setv("flag", false)
                .setv("data", NutMap.NEW().setv("dj_jzgid", "us12").setv("dj_szdw", "ut01").setv("dj_znname", child).setv("dj_djlx", djlx))
                .setv("hkfile", new Object[0]).setv("fcfile", new Object[0]).setv("qmkffile", new Object[0]));
    }

    @Test
    public void agendaCountsTheUnionsRegistrations() {
        Client chairman = new Client("h04");
        String url = "/platform/rxdj/agent/getagenda";
        int before = agendaCount(chairman.json(url), "待部门工会审核");
        assertEquals(0, register(new Client("h01"), "小明", 2).getInt("code"));
        assertEquals(before + 1, agendaCount(chairman.json(url), "待部门工会审核"));
    }
}
