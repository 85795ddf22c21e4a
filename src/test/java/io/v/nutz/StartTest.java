/*
 * Integration tests against the program that TestBase starts. They check the seed data after
 * startup, the menus shown to different roles, redirects to the login page for a wrong password or
 * a missing permission, and that an uploaded file can be read back from the file domain.
 */
package io.v.nutz;

import io.v.nutz.web.commons.base.Globals;
import org.junit.Test;
import org.nutz.http.Http;
import org.nutz.lang.util.NutMap;

import java.nio.charset.StandardCharsets;

import static org.junit.Assert.*;

/**
 * Start on an empty database, log-in and home page, file upload.
 */
public class StartTest extends TestBase {

    @Test
    public void startCreatesTablesViewsAndSeed() {
        // Expects at least 12 system users and exactly one user row with login h04.
        assertTrue(dao().count("sys_user") >= 12);
        assertEquals(1, dao().count("user", org.nutz.dao.Cnd.where("loginname", "=", "h04")));
        assertTrue(dao().count("state") > 0);
    }

    @Test
    public void logInShowsTheRolesMenus() {
        Client chairman = new Client("h04");
        // Client does not follow redirects, so location holds where the login sent the user.
        assertTrue(chairman.location.endsWith("/platform/home"));
        String home = chairman.text("/platform/home");
        assertTrue(home.contains("/platform/fw/condolence/ucr/union"));
        // The chairman's home page lacks the condolence type admin link, while the admin's home
        // page has it.
        assertFalse(home.contains("/platform/condolence/type"));
        String admin = new Client("admin").text("/platform/home");
        assertTrue(admin.contains("/platform/condolence/type"));
    }

    @Test
    public void wrongPasswordAndPagesWithoutPermissionLeadToLogIn() {
        Client nobody = new Client(null);
        nobody.bytes("/login/doLogin", "loginname", "h04", "password", "wrong");
        // A failed login redirects to /login with an error parameter.
        assertTrue(nobody.location.contains("/login?error"));
        nobody.bytes("/platform/home");
        assertTrue(nobody.location.endsWith("/login"));
        Client member = new Client("h01");
        // A logged-in user without permission for a page is also sent to login.
        member.bytes("/platform/condolence/type");
        assertTrue(member.location.endsWith("/login"));
        Client anonymous = new Client(null);
        // An anonymous call to a mobile query is redirected to login in the same way.
        anonymous.bytes("/platform/zgfw/mobile/rxdj/queryUserByLoginname", "loginname", "h01");
        assertTrue(anonymous.location.endsWith("/login"));
    }

    @Test
    public void uploadPutsTheFileOnFtp() {
        Client member = new Client("h01");
        NutMap res = Client.parse(member.upload("/platform/file/upload", "file", "note.txt", "hello".getBytes(StandardCharsets.UTF_8)));
        NutMap file = res.getAs("data", NutMap.class);
        assertEquals("note.txt", file.getString("filename"));
        // Fetching AppFileDomain plus the returned path must give back exactly the uploaded text.
        assertEquals("hello", Http.get(Globals.AppFileDomain + file.getString("filepath")).getContent());
    }
}
