/*
 * Supplies chart data for a registration dashboard as JSON. Each endpoint runs count queries on
 * fw_rxdj through the injected service and wraps the rows in a Result. getData1 and getData2 loop
 * over lxMap, the shared map from type codes 2 and 3 to labels, so their series follow its
 * entries. getData3 to getData5 each group one fixed type by dj_sqxx for a chosen year. Every data
 * endpoint turns any exception into Result.error(), and none needs another to be called first.
 */
package io.v.nutz.zgfw.controller.rxdj;

import cn.wizzer.framework.base.Result;

import io.v.nutz.service.ViService;
import io.v.nutz.zgfw.model.rxdj.Fw_rxdj;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.shiro.authz.annotation.RequiresPermissions;
import org.nutz.dao.Sqls;
import org.nutz.dao.entity.Record;
import org.nutz.dao.sql.Sql;
import org.nutz.ioc.loader.annotation.Inject;
import org.nutz.ioc.loader.annotation.IocBean;
import org.nutz.mvc.annotation.At;
import org.nutz.mvc.annotation.Ok;

@IocBean
@At("/platform/zgfw/jzgznbmdj/sjkb")
public class RxdjSjkbController {
    @Inject("Fw_rxdj")
    private ViService<Fw_rxdj> jzgznbmdjService;

    @At("/")
    @Ok("beetl:/platform/zgfw/rxdj/sjkb.html")
    @RequiresPermissions("zgfw.znbmdj.sjkb")
    public void index() {
    }

    /**
     * Type codes and their display labels. getData1 and getData2 take both their series names and
     * their dj_djlx filter values from these entries, so adding an entry adds a series to both.
     */
    private final Map<Integer,String> lxMap = new HashMap<Integer,String>() {
        {
            put(2, "幼升小");
            put(3, "小升初");
        }
    };

    @At
    @Ok("json")
    @RequiresPermissions("zgfw.znbmdj.sjkb")
    public Object getData1() {
        try {
            Map result = new HashMap();

            List arr = new ArrayList();

            List names = new ArrayList();

            // Eleven years centred on the server's current year: for current year Y, the list runs
            // from Y-5 through Y+5.
            List<Integer> years = new ArrayList();
            Calendar cal = Calendar.getInstance();
            int nowYear = cal.get(Calendar.YEAR);
            for (int i = nowYear-5; i <= nowYear+5; i++) {
                years.add(i);
            }
            result.put("years", years);

            // names and arr are filled in the same pass, so the label at position i of names
            // belongs to the series at position i of arr.
            lxMap.keySet().forEach(key -> {
                names.add(lxMap.get(key));

                Map map = new HashMap();

                map.put("key", key);
                map.put("name", lxMap.get(key));
                // type and areaStyle are passed through as settings for a line series with a
                // filled area; the empty object only needs to be present.
                map.put("type", "line");
                map.put("areaStyle", new Object());
                List nums = new ArrayList();
                for (Integer year : years) {
                    // COUNT(dj_year = year OR NULL) counts only rows where the comparison is true,
                    // because false OR NULL yields NULL, which COUNT skips. One query runs per
                    // type per year, so 2 types times 11 years give 22 queries.
                    Sql sql = Sqls.create("SELECT COUNT(dj.`dj_year`= @year OR NULL) FROM fw_rxdj dj WHERE dj.`dj_djlx`=@lx")
                            .setParam("year", year)
                            .setParam("lx", key);
                    int count = jzgznbmdjService.count(sql);
                    nums.add(count);
                }
                map.put("data", nums);
                arr.add(map);
            });
            result.put("names", names);
            result.put("arr", arr);
            return Result.success().addData(result);
        } catch (Exception e) {
            return Result.error();
        }
    }

    @At
    @Ok("json")
    @RequiresPermissions("zgfw.znbmdj.sjkb")
    public Object getData2(Integer year) {
        try {
            Map result = new HashMap();

            List names = new ArrayList();
            List data = new ArrayList();

            // Builds one {name, value} entry per type, counting only that year's rows whose
            // dj_sfbc is 1; names repeats the labels in the same order.
            lxMap.keySet().forEach(key -> {
                names.add(lxMap.get(key));

                // 计算完成报审数量
                Sql sql = Sqls.create("SELECT COUNT(1) FROM fw_rxdj dj WHERE dj.`dj_year`=@year AND dj.`dj_djlx`=@lx and dj.dj_sfbc = 1")
                        .setParam("year", year)
                        .setParam("lx", key);
                data.add(new HashMap() {
                    {
                        put("name", lxMap.get(key));
                        put("value", jzgznbmdjService.count(sql));
                    }
                });
            });
            result.put("names", names);
            result.put("data", data);
            return Result.success().addData(result);
        } catch (Exception e) {
            return Result.error();
        }
    }

    @At
    @Ok("json")
    @RequiresPermissions("zgfw.znbmdj.sjkb")
    public Object getData3(Integer year) {
        try {

            // Type 1 is not in lxMap, so this query names it directly. Rows come back as
            // name/value pairs, one for each distinct dj_sqxx.
            Sql sql = Sqls.create("SELECT dj.`dj_sqxx` name,COUNT(1) value FROM fw_rxdj dj WHERE dj.`dj_year`=@year AND dj.`dj_djlx`=1 and dj.dj_sfbc = 1 GROUP BY dj.`dj_sqxx`")
                    .setParam("year", year);
            List<Record> list = jzgznbmdjService.list(sql);
            // An empty result is replaced by a single entry with value 0, so the caller always
            // receives at least one pair.
            if (list.size() > 0) {
                return Result.success().addData(list);
            }
            return Result.success().addData(new ArrayList<Map>(){
                {
                    add(new HashMap<String, Object>(){
                        {
                            put("name", "暂无");
                            put("value", 0);
                        }
                    });
                }
            });
        } catch (Exception e) {
            return Result.error();
        }
    }

    @At
    @Ok("json")
    @RequiresPermissions("zgfw.znbmdj.sjkb")
    public Object getData4(Integer year) {
        try {

            // Same shape as getData3 but for type 2. Rows are labelled by dj_sqxx_name and there
            // is no dj_sfbc filter, so every registration of that year is counted.
            Sql sql = Sqls.create("SELECT dj.`dj_sqxx_name` name,COUNT(1) value FROM fw_rxdj dj WHERE dj.`dj_year`=@year AND dj.`dj_djlx` = 2  GROUP BY dj.`dj_sqxx`")
                    .setParam("year", year);
            List<Record> list = jzgznbmdjService.list(sql);
            if (list.size() > 0) {
                return Result.success().addData(list);
            }
            return Result.success().addData(new ArrayList<Map>(){
                {
                    add(new HashMap<String, Object>(){
                        {
                            put("name", "暂无");
                            put("value", 0);
                        }
                    });
                }
            });
        } catch (Exception e) {
            return Result.error();
        }
    }

    @At
    @Ok("json")
    @RequiresPermissions("zgfw.znbmdj.sjkb")
    public Object getData5(Integer year) {
        try {

            // Type 3 counterpart of getData4, with the same placeholder entry when the year has no
            // rows.
            Sql sql = Sqls.create("SELECT dj.`dj_sqxx_name` name,COUNT(1) value FROM fw_rxdj dj WHERE dj.`dj_year`=@year AND dj.`dj_djlx` = 3  GROUP BY dj.`dj_sqxx`")
                    .setParam("year", year);
            List<Record> list = jzgznbmdjService.list(sql);
            if (list.size() > 0) {
                return Result.success().addData(list);
            }
            return Result.success().addData(new ArrayList<Map>(){
                {
                    add(new HashMap<String, Object>(){
                        {
                            put("name", "暂无");
                            put("value", 0);
                        }
                    });
                }
            });
        } catch (Exception e) {
            return Result.error();
        }
    }
}
