package io.v.nutz.web.commons.base;

import org.nutz.lang.util.NutMap;

/**
 * Settings read from application.properties when the program starts.
 */
public class Globals {
    public static String AppDomain;
    public static String AppFileDomain;
    public static NutMap MyConfig = new NutMap();
}
