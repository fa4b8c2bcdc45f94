// Stand-in for androidx.annotation.RecentlyNonNull, which no registry serves (the annotation
// artifact on the registries lacks it): app.util.callback marks parameters with it. It only marks;
// nothing reads it.
package androidx.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.CLASS)
@Target({ElementType.METHOD, ElementType.PARAMETER, ElementType.FIELD})
public @interface RecentlyNonNull {
}
