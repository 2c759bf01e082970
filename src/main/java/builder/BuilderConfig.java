/*
 * Runtime-visible annotation, allowed on types or on other annotations, that names a builder's
 * build method and the prefix of its setters; the defaults are "build" and "with".
 */
package builder;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.ANNOTATION_TYPE, ElementType.TYPE})
public @interface BuilderConfig {

    String buildMethodName() default "build";

    String withPrefix() default "with";

    // Keeps both names in final fields, copied either from an annotation instance or from two
    // plain strings.
    class BuilderNames {
        public BuilderNames(final BuilderConfig config) {
            this(config.buildMethodName(), config.withPrefix());
        }

        public BuilderNames(final String pBuildMethodName,
                            final String pWithPrefix) {
            super();
            buildMethodName = pBuildMethodName;
            withPrefix = pWithPrefix;
        }

        public final String buildMethodName, withPrefix;
    }
}
