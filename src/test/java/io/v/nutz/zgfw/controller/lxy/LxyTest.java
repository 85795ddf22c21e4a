package io.v.nutz.zgfw.controller.lxy;

import io.v.nutz.TestBase;
import org.junit.Test;
import org.nutz.dao.Chain;

import static org.junit.Assert.assertEquals;

/**
 * Recuperation (疗休养): D4 and jobs L1–L8.
 */
public class LxyTest extends TestBase {

    @Test
    public void agendaCountsPeopleAndUnionsInReview() {
        Client admin = new Client("admin");
        String url = "/platform/lxy/agent/getagenda";
        int people = agendaCount(admin.json(url), "待部门工会审核"), unions = agendaCount(admin.json(url), "待校工会审核");
        dao().insert("lxy_bm", Chain.make("hdid", "d4").add("userid", "us12").add("ghid", "un01").add("bmzt", 1).add("bmlx", 2));
        dao().insert("lxy_bm", Chain.make("hdid", "d4").add("userid", "us03").add("ghid", "un01").add("bmzt", 3).add("bmlx", 1));
        dao().insert("lxy_bm", Chain.make("hdid", "d4").add("userid", "us04").add("ghid", "un01").add("bmzt", 3).add("bmlx", 1));
        assertEquals(people + 1, agendaCount(admin.json(url), "待部门工会审核"));
        assertEquals(unions + 1, agendaCount(admin.json(url), "待校工会审核"));
        assertEquals(0, ((java.util.List<?>) new Client("h04").map(url).get("data")).size());
    }
}
