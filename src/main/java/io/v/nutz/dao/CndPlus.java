package io.v.nutz.dao;

import org.nutz.dao.Cnd;
import org.nutz.lang.Strings;

public class CndPlus extends Cnd {

    public static CndPlus create() {
        return new CndPlus();
    }

    /**
     * Adds "name op value" only when the value is given.
     */
    public CndPlus andExcludeEmpty(String name, String op, Object value) {
        if (value != null && Strings.isNotBlank(value.toString())) {
            and(name, op, value);
        }
        return this;
    }
}
