package io.v.nutz.annontation;

import java.lang.annotation.*;

/**
 * The method's result is answered as a Result: a Result as it is, any other value as its data.
 * Applied by {@link ViReturnAop}.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
@Documented
public @interface ViReturn {
}
