/*
 * Names the url of an activity's or fragment's screen in its page view events.
 */
package ai.solsavia.analyse;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface AutoTrackAppViewScreenUrl {
    String url() default "";
}
