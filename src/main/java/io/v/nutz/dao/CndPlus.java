/*
 * Adds a factory and a chainable form of andEX to Cnd, so optional filters can be built in one
 * expression.
 */
package io.v.nutz.dao;

import org.nutz.dao.Cnd;

public class CndPlus extends Cnd {

    public static CndPlus create() {
        return new CndPlus();
    }

    // 值为空时不加该条件
    public CndPlus andExcludeEmpty(String name, String op, Object value) {
        andEX(name, op, value);
        return this;
    }
}
