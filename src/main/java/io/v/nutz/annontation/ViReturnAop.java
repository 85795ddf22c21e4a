/*
 * Builds, for each method marked with @ViReturn, one interceptor that lets the method run and then
 * replaces a non-Result return value with a success Result carrying it as data.
 */
package io.v.nutz.annontation;

import cn.wizzer.framework.base.Result;
import org.nutz.aop.MethodInterceptor;
import org.nutz.ioc.Ioc;
import org.nutz.ioc.aop.SimpleAopMaker;

import java.lang.reflect.Method;
import java.util.Collections;
import java.util.List;

/** 给标了 @ViReturn 的方法的返回值包 Result，由 MainLauncher 的 @IocBy 加载 */
public class ViReturnAop extends SimpleAopMaker<ViReturn> {

    @Override
    public List<? extends MethodInterceptor> makeIt(ViReturn viReturn, Method method, Ioc ioc) {
        return Collections.singletonList(chain -> {
            chain.doChain();
            // Void methods are left alone, while a null return from a non-void method is still
            // wrapped.
            if (chain.getCallingMethod().getReturnType() != void.class && !(chain.getReturn() instanceof Result)) {
                chain.setReturnValue(Result.success().addData(chain.getReturn()));
            }
        });
    }
}
