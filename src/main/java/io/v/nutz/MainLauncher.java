/*
 * Starts the web application and, once injection is done, prepares the database. The init hook
 * copies configuration into Globals, creates any entity tables still missing from this package,
 * runs each statement of schema.sql, and then seeds rows. The class is also the action module: it
 * sends the root path to the home page and declares factory beans for the generic services and the
 * upload adaptor. Seeding goes through insertMissing, so a restart does not insert a row whose id
 * is already present, nor an id-less row whose full set of values is already present.
 */
package io.v.nutz;

import io.v.nutz.base.service.BaseServiceImpl;
import io.v.nutz.service.ViService;
import io.v.nutz.sys.models.Sys_file;
import io.v.nutz.sys.models.User;
import io.v.nutz.web.commons.base.Globals;
import io.v.nutz.zgfw.model.condolence.CondolenceType;
import io.v.nutz.zgfw.model.rxdj.Fw_rxdj;
import org.apache.shiro.crypto.hash.Sha256Hash;
import org.nutz.boot.NbApp;
import org.nutz.dao.Chain;
import org.nutz.dao.Cnd;
import org.nutz.dao.Dao;
import org.nutz.dao.Sqls;
import org.nutz.dao.util.Daos;
import org.nutz.integration.shiro.ShiroActionFilter;
import org.nutz.ioc.impl.PropertiesProxy;
import org.nutz.ioc.loader.annotation.Inject;
import org.nutz.ioc.loader.annotation.IocBean;
import org.nutz.json.Json;
import org.nutz.lang.Files;
import org.nutz.lang.Streams;
import org.nutz.lang.random.R;
import org.nutz.lang.util.NutMap;
import org.nutz.mvc.adaptor.WhaleAdaptor;
import org.nutz.mvc.annotation.*;
import org.nutz.mvc.upload.UploadAdaptor;
import org.nutz.mvc.upload.UploadingContext;

import java.util.List;
import java.util.Map;

/** 启动类：启动时补建缺少的表、视图和初始数据 */
@IocBean(create = "init")
@Filters(@By(type = ShiroActionFilter.class, args = "/login"))
@AdaptBy(type = WhaleAdaptor.class)
@IocBy(args = "*io.v.nutz.annontation.ViReturnAop")
public class MainLauncher {
    @Inject
    protected PropertiesProxy conf;
    @Inject
    protected Dao dao;

    @At("/")
    @Ok(">>:/platform/home")
    public void index() {
    }

    @IocBean(name = "baseService")
    public BaseServiceImpl<Object> baseService() {
        return new BaseServiceImpl<>(dao);
    }

    @IocBean(name = "CondolenceType")
    public ViService<CondolenceType> condolenceTypeService() {
        return new ViService<>(dao, CondolenceType.class);
    }

    @IocBean(name = "Fw_rxdj")
    public ViService<Fw_rxdj> rxdjService() {
        return new ViService<>(dao, Fw_rxdj.class);
    }

    @IocBean(name = "Sys_file")
    public ViService<Sys_file> fileService() {
        return new ViService<>(dao, Sys_file.class);
    }

    @IocBean(name = "fileUpload", singleton = false)
    public UploadAdaptor fileUpload() {
        return new UploadAdaptor(new UploadingContext(Files.createDirIfNoExists("target/upload").getAbsolutePath()));
    }

    /**
     * init is named by create on the class annotation, so it runs after conf and dao are injected;
     * both fields would still be null if it ran earlier.
     */
    public void init() {
        Globals.AppDomain = conf.get("AppDomain");
        Globals.AppFileDomain = conf.get("AppFileDomain");
        // Every configuration key is copied, not only the two domains above.
        Globals.MyConfig.putAll(conf.toMap());
        // The false flag leaves existing tables untouched, and the filter skips User because it
        // maps to the user view rather than a table.
        Daos.createTablesInPackage(dao, getClass().getPackage().getName(), false, (klass, table) -> klass != User.class);
        // The script is cut at every semicolon. A chunk such as a newline followed by "-- end"
        // becomes empty once the line comment is stripped, so it is skipped rather than executed.
        for (String statement : Streams.readAndClose(Streams.utf8r(getClass().getResourceAsStream("/schema.sql"))).split(";")) {
            if (statement.replaceAll("--.*", "").trim().length() > 0) {
                dao.execute(Sqls.create(statement));
            }
        }
        // Seeding comes last because it inserts into tables that must already exist.
        seed();
    }

    // 补插 seed.json 里缺少的行：有 id 的按 id 查，没有 id 的按全部字段查
    @SuppressWarnings("unchecked")
    private void seed() {
        NutMap seed = Json.fromJson(NutMap.class, Streams.utf8r(getClass().getResourceAsStream("/seed.json")));
        for (Map.Entry<String, Object> table : seed.entrySet()) {
            for (Object item : (List<Object>) table.getValue()) {
                NutMap row = NutMap.WRAP((Map<String, Object>) item);
                // menus is taken out of the row so it is not written as a column of the seeded
                // row; it only drives the sys_role_menu links.
                Object menus = row.remove("menus");
                if (menus != null) {
                    List<String> menuIds = "*".equals(menus) ? null : (List<String>) menus;
                    // "*" links the role to every id currently in sys_menu, so sys_menu rows must
                    // come before such a role in seed.json, whose key order NutMap keeps. For
                    // example, menus ["m1","m2"] on role "r1" adds the pairs (r1,m1) and (r1,m2)
                    // when they are absent.
                    for (Object menuId : menuIds == null ? dao.query("sys_menu", null).stream().map(r -> r.get("id")).toArray() : menuIds.toArray()) {
                        insertMissing("sys_role_menu", NutMap.NEW().setv("roleId", row.get("id")).setv("menuId", menuId));
                    }
                }
                if (row.containsKey("password")) {
                    String salt = R.UU32();
                    // The plain seed password is replaced by its SHA-256 hex digest with a fresh
                    // random salt, the same scheme SysUserRealm's matcher checks at login.
                    row.setv("salt", salt).setv("password", new Sha256Hash(row.getString("password"), salt).toHex());
                }
                insertMissing(table.getKey(), row);
            }
        }
    }

    /**
     * Counting before inserting keeps seeding repeatable. When the row has an id, only the id is
     * compared, so changed values for an existing id are never written.
     */
    private void insertMissing(String table, NutMap row) {
        Cnd cnd = Cnd.NEW();
        if (row.containsKey("id")) {
            cnd.and("id", "=", row.get("id"));
        } else {
            row.forEach((k, v) -> cnd.and(k, "=", v));
        }
        if (dao.count(table, cnd) == 0) {
            dao.insert(table, Chain.from(row));
        }
    }

    public static void main(String[] args) throws Exception {
        new NbApp().setArgs(args).setPrintProcDoc(false).run();
    }
}
