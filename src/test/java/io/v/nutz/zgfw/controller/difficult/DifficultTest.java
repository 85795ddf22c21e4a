package io.v.nutz.zgfw.controller.difficult;

import io.v.nutz.TestBase;
import org.junit.Test;

import static org.junit.Assert.assertEquals;

/**
 * Difficulty aid (困难帮扶): D3 and jobs K1–K8.
 */
public class DifficultTest extends TestBase {

    @Test
    public void agendaCountsTheApplicationsOfTheUnion() {
        Client chairman = new Client("h04"), otherUnion = new Client("h01b");
        String url = "/platform/difficult/agent/getagenda";
        int before = agendaCount(chairman.json(url), "待部门工会审核");
        new Client("h01").text("/platform/fw/difficulty/apply/doAdd", "bbzrusername", "us12", "sq_knlx", "1", "sq_bzlx", "1");
        otherUnion.text("/platform/fw/difficulty/apply/doAdd", "bbzrusername", "us13", "sq_knlx", "1", "sq_bzlx", "1");
        assertEquals(before + 1, agendaCount(chairman.json(url), "待部门工会审核"));
    }
}
