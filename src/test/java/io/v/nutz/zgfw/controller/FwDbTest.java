/*
 * Checks that the combined review-count endpoint rises by one for the department chairman after a
 * condolence-money application, and by one for the school client after a hardship row in state 2.
 * Baselines are read first, so rows left by other tests do not affect the result.
 */
package io.v.nutz.zgfw.controller;

import io.v.nutz.TestBase;
import org.junit.Test;
import org.nutz.dao.Chain;

import static org.junit.Assert.assertEquals;

/**
 * The review counts of school registration, hardship grant and condolence money, by role.
 */
public class FwDbTest extends TestBase {

    @Test
    public void countsFollowTheRecordsInReview() {
        Client chairman = new Client("h04"), school = new Client("a06");
        String url = "/platform/zgfw/dbxx/getfwdbxx";
        int unit = agendaCount(chairman.json(url), "慰问金部门工会审核");
        int schoolBefore = agendaCount(school.json(url), "困难帮扶校工会审核");
        new Client("h01").text("/platform/zgfw/wwjsq/doAdd", "wwuserid", "us12", "wwyy", "住院", "wwje", "500");
        // The hardship row is inserted straight into fw_knbf, with no page involved, so the school
        // count depends only on the row's fields.
        dao().insert("fw_knbf", Chain.make("sq_id", "d1knbf").add("sq_sqr", "us13").add("sq_dsqr", "us13").add("sq_sqzt", 2));
        assertEquals(unit + 1, agendaCount(chairman.json(url), "慰问金部门工会审核"));
        assertEquals(schoolBefore + 1, agendaCount(school.json(url), "困难帮扶校工会审核"));
        // The chairman's response is expected to yield -1 for the school-union label.
        assertEquals(-1, agendaCount(chairman.json(url), "困难帮扶校工会审核"));
    }
}
