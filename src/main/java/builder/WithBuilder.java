/*
 * Runtime-visible annotation for types or other annotations that names a BuilderBase subclass,
 * with BuilderBase itself as the default.
 */
package builder;

import builders.BuilderBase;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.ANNOTATION_TYPE, ElementType.TYPE})
public @interface WithBuilder {
    Class<? extends BuilderBase> value() default BuilderBase.class;
}
