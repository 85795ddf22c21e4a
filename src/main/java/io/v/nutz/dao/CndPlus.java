package io.v.nutz.dao;

import org.nutz.dao.Cnd;

public class CndPlus extends Cnd {

    public static CndPlus create() {
        return new CndPlus();
    }

    /**
     * Adds "name op value" only when the value is given.
     */
    public CndPlus andExcludeEmpty(String name, String op, Object value) {
        andEX(name, op, value);
        return this;
    }
}
