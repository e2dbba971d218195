package dagger;

import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

/**
 * Marks a class whose instances the object graph builds by hand instead of through a generated factory.
 */
@Target(ElementType.TYPE)
public @interface CustomImpl {
}
