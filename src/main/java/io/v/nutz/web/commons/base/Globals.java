/*
 * Static settings shared by every caller in the program; nothing in this class fills them.
 */
package io.v.nutz.web.commons.base;

import org.nutz.lang.util.NutMap;

/** 启动时从 application.properties 读入的配置 */
public class Globals {
    public static String AppDomain;
    public static String AppFileDomain;
    public static NutMap MyConfig = new NutMap();
}
