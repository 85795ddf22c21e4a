/*
 * Test harness that recreates a MariaDB database, starts the whole program once in a background
 * thread, and waits until its login page answers. It then gives tests a Client that posts forms,
 * JSON and files over HTTP and keeps the session cookie. Other helpers read paged list answers,
 * count pictures in a Word document and find to-do counts in agenda answers. start must run before
 * any dao() or Client call, and the static started flag makes later test classes reuse the program
 * already running.
 */
package io.v.nutz;

import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.junit.BeforeClass;
import org.nutz.boot.AppContext;
import org.nutz.dao.Dao;
import org.nutz.json.Json;
import org.nutz.lang.Lang;
import org.nutz.lang.Streams;
import org.nutz.lang.random.R;
import org.nutz.lang.util.NutMap;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertFalse;

/**
 * Starts the program once, on a new test database, and calls it over HTTP as the pages do.
 */
public abstract class TestBase {
    /**
     * Fixed port, so nothing else may listen on it while the tests run.
     */
    protected static final int PORT = 18080;
    /**
     * Dropped and created again on every start, so it must never name a database whose data
     * matters.
     */
    protected static final String DB = "zgfw_test";
    /**
     * A small PNG in data URL form, for tests that need to post a signature image.
     */
    protected static final String SIGN = "data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAABQAAAAKCAIAAAA7N+mxAAAAFUlEQVR4nGM4wcBANiJf56jmEaMZANHInEEY2TsrAAAAAElFTkSuQmCC";
    /**
     * start is synchronized and sets this flag, so the program is launched at most once per JVM.
     */
    private static boolean started;

    @BeforeClass
    public static synchronized void start() throws Exception {
        if (started) {
            return;
        }
        started = true;
        // Connects to the server without choosing a database so the test database can be dropped
        // and created.
        try (Connection c = DriverManager.getConnection("jdbc:mariadb://127.0.0.1:3306/", "zgfw", "zgfw")) {
            c.createStatement().execute("DROP DATABASE IF EXISTS " + DB);
            c.createStatement().execute("CREATE DATABASE " + DB + " DEFAULT CHARSET utf8mb4");
        }
        // MainLauncher.main keeps running while it serves, so it gets its own thread.
        Thread app = new Thread(() -> {
            try {
                MainLauncher.main(new String[]{"--jetty.port=" + PORT, "--jdbc.url=jdbc:mariadb://127.0.0.1:3306/" + DB});
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        // A daemon thread lets the JVM exit after the tests without stopping the server.
        app.setDaemon(true);
        app.start();
        // Polls up to 240 times and sleeps 500 ms only after a failed connection, so about two
        // minutes at most; a non-200 answer loops again at once.
        for (int i = 0; i < 240; i++) {
            try {
                // Any 200 answer from /login counts as started.
                if (((HttpURLConnection) new URL("http://127.0.0.1:" + PORT + "/login").openConnection()).getResponseCode() == 200) {
                    return;
                }
            } catch (Exception e) {
                Thread.sleep(500);
            }
        }
        // Reached only when every attempt failed; started is already true, so later classes will
        // not try again.
        throw new IllegalStateException("the program did not start");
    }

    protected static Dao dao() {
        // Takes the dao bean from the running program's IoC container.
        return AppContext.getDefault().getIoc().get(Dao.class, "dao");
    }

    /** 两组参数接成一组 */
    protected static Object[] cat(Object[] a, Object... b) {
        // Example: cat({"a", 1}, "b", 2) gives {"a", 1, "b", 2}.
        Object[] all = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, all, a.length, b.length);
        return all;
    }

    /** 列表页第一页（100 行）的行 */
    protected static List<NutMap> rows(Client c, String path, Object... kv) {
        // Expects a JSON answer shaped {data:{list:[...]}}; rows after the first 100 are not seen.
        return c.map(path, cat(kv, "pageNumber", 1, "pageSize", 100)).getAs("data", NutMap.class).getList("list", NutMap.class);
    }

    /** 列表页里是否有该列等于该值的行 */
    protected static boolean lists(Client c, String path, String column, String value, Object... kv) {
        // Compares values as strings, so a numeric column needs the value passed as text.
        return rows(c, path, kv).stream().anyMatch(r -> value.equals(r.getString(column)));
    }

    /** the pictures placed in the document (one image used three times is stored once) */
    protected static int pictures(XWPFDocument doc) {
        // Counts pic:pic elements in the document XML; splitting gives one more piece than there
        // are matches, so two pictures give three pieces.
        return doc.getDocument().xmlText().split("<pic:pic ").length - 1;
    }

    protected static String reason() {
        // The random suffix keeps each reason unique, so a test can find its own row.
        return "住院" + R.UU16();
    }

    /**
     * @return the number of the to-do item with this label in an agenda answer (a list, or a Result holding one)
     */
    @SuppressWarnings("unchecked")
    protected static int agendaCount(Object agenda, String label) {
        // Accepts either a bare list or a map whose data entry holds the list.
        Object items = agenda instanceof java.util.Map ? ((java.util.Map<String, Object>) agenda).get("data") : agenda;
        for (Object item : (java.util.List<Object>) items) {
            NutMap map = NutMap.WRAP((java.util.Map<String, Object>) item);
            if (label.equals(map.getString("label"))) {
                // Returns the number of the first item with the label; -1 means no item has it.
                return map.getInt("number");
            }
        }
        return -1;
    }

    /**
     * A logged-in user's browser.
     */
    protected static class Client {
        /**
         * Holds only the name=value part of the last Set-Cookie that was kept.
         */
        private String cookie = "";
        public int status;
        public String location;
        public String contentType;

        /**
         * Logs in with password 123456; a null name gives a client that is not logged in.
         */
        public Client(String loginname) {
            if (loginname != null) {
                // The login answer sets the session cookie and the location that tests then check.
                send("/login/doLogin", "application/x-www-form-urlencoded", form("loginname", loginname, "password", "123456"));
            }
        }

        /** form post; each value of an array goes as a repeated key */
        public byte[] bytes(String path, Object... kv) {
            return send(path, "application/x-www-form-urlencoded", form(kv));
        }

        /** 下载：文件写出后不再渲染视图，服务端日志里没有 IllegalStateException */
        public byte[] download(String path, Object... kv) {
            // System.err is swapped for a buffer during the request so errors the server logs in
            // the same JVM are caught.
            PrintStream err = System.err;
            ByteArrayOutputStream log = new ByteArrayOutputStream();
            System.setErr(new PrintStream(log, true));
            try {
                byte[] file = bytes(path, kv);
                // Waits 300 ms so errors logged after the response has arrived are still captured.
                Lang.quiteSleep(300);
                // If the log mentions IllegalStateException, the test fails with the captured log
                // as the message.
                assertFalse(log.toString(), log.toString().contains("IllegalStateException"));
                return file;
            } finally {
                // Restores the real stderr even when the request or the assertion throws.
                System.setErr(err);
            }
        }

        public String text(String path, Object... kv) {
            return new String(bytes(path, kv), StandardCharsets.UTF_8);
        }

        public NutMap map(String path, Object... kv) {
            return parse(bytes(path, kv));
        }

        /**
         * Static so that upload answers, which are raw bytes, can be parsed too.
         */
        public static NutMap parse(byte[] json) {
            return Json.fromJson(NutMap.class, new String(json, StandardCharsets.UTF_8));
        }

        public Object json(String path, Object... kv) {
            // Returns whatever the JSON holds: a map, a list or a single value.
            return Json.fromJson(text(path, kv));
        }

        public NutMap postJson(String path, Object body) {
            // The body is serialized to JSON and the answer is parsed as a map.
            return Json.fromJson(NutMap.class, new String(send(path, "application/json", Json.toJson(body).getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8));
        }

        /** multipart post of one file and some fields */
        public byte[] upload(String path, String field, String fileName, byte[] content, Object... kv) {
            // The same fixed boundary is used in the body and in the Content-Type header.
            String b = "----zgfwtest";
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // Fields go first as name and value pairs; an odd key left over at the end is ignored.
            for (int i = 0; i + 1 < kv.length; i += 2) {
                write(out, "--" + b + "\r\nContent-Disposition: form-data; name=\"" + kv[i] + "\"\r\n\r\n" + kv[i + 1] + "\r\n");
            }
            write(out, "--" + b + "\r\nContent-Disposition: form-data; name=\"" + field + "\"; filename=\"" + fileName
                    + "\"\r\nContent-Type: application/octet-stream\r\n\r\n");
            // The file is written as raw bytes, without any text encoding.
            out.write(content, 0, content.length);
            // The closing boundary ends with -- as the multipart format requires.
            write(out, "\r\n--" + b + "--\r\n");
            return send(path, "multipart/form-data; boundary=" + b, out.toByteArray());
        }

        private static void write(ByteArrayOutputStream out, String s) {
            byte[] bytes = s.getBytes(StandardCharsets.UTF_8);
            out.write(bytes, 0, bytes.length);
        }

        /**
         * Example: form("a", new Object[]{1, 2}, "b", "x y") gives a=1&a=2&b=x+y; only values are
         * URL-encoded, keys are not.
         */
        private static byte[] form(Object... kv) {
            StringBuilder sb = new StringBuilder();
            try {
                for (int i = 0; i + 1 < kv.length; i += 2) {
                    // An array value is expanded into repeated keys, and any other value is
                    // treated as one value.
                    Object[] values = kv[i + 1] instanceof Object[] ? (Object[]) kv[i + 1] : new Object[]{kv[i + 1]};
                    for (Object v : values) {
                        sb.append(sb.length() > 0 ? "&" : "").append(kv[i]).append('=').append(URLEncoder.encode(String.valueOf(v), "UTF-8"));
                    }
                }
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            return sb.toString().getBytes(StandardCharsets.UTF_8);
        }

        private byte[] send(String path, String type, byte[] body) {
            try {
                HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + PORT + path).openConnection();
                // Redirects are not followed, so tests can inspect status and location.
                c.setInstanceFollowRedirects(false);
                // Every request, page loads included, is sent as a POST with a body.
                c.setRequestMethod("POST");
                c.setDoOutput(true);
                c.setRequestProperty("Content-Type", type);
                c.setRequestProperty("Cookie", cookie);
                try (OutputStream out = c.getOutputStream()) {
                    out.write(body);
                }
                status = c.getResponseCode();
                location = c.getHeaderField("Location");
                contentType = c.getContentType();
                // A later cookie replaces an earlier one; Shiro's deleteMe cookies are skipped so
                // the current session cookie is kept.
                for (String set : c.getHeaderFields().getOrDefault("Set-Cookie", java.util.Collections.emptyList())) {
                    if (!set.contains("deleteMe")) {
                        cookie = set.split(";")[0];
                    }
                }
                // Statuses of 400 and above are read from the error stream, because getInputStream
                // throws for them.
                InputStream in = status < 400 ? c.getInputStream() : c.getErrorStream();
                // A response with no body gives an empty array.
                return in == null ? new byte[0] : Streams.readBytesAndClose(in);
            } catch (Exception e) {
                // Checked exceptions are wrapped so helpers can be called without throws clauses.
                throw new RuntimeException(e);
            }
        }
    }
}
