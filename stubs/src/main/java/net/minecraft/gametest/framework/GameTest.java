// Stand-in for Minecraft's GameTest annotation (net.minecraft.gametest.framework): marks a test method.
package net.minecraft.gametest.framework;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface GameTest {
    int timeoutTicks() default 100;
    String batch() default "defaultBatch";
    int rotationSteps() default 0;
    boolean required() default true;
    String template() default "";
    String templateNamespace() default "";
    long setupTicks() default 0L;
    int attempts() default 1;
    int requiredSuccesses() default 1;
    boolean skyAccess() default false;
}
