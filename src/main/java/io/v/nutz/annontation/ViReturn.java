package io.v.nutz.annontation;

import java.lang.annotation.*;

/** 方法返回值包成 Result：Result 原样返回，其他值放进 data（由 ViReturnAop 处理） */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
@Documented
public @interface ViReturn {
}
