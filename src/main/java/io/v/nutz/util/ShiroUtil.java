package io.v.nutz.util;

/** 同 web.commons.utils.ShiroUtil，供按这个包名引用的类使用 */
public class ShiroUtil extends io.v.nutz.web.commons.utils.ShiroUtil {
}
