package io.v.nutz.util;

/**
 * The same helpers as io.v.nutz.web.commons.utils.ShiroUtil, under the name some callers import.
 */
public class ShiroUtil extends io.v.nutz.web.commons.utils.ShiroUtil {
}
