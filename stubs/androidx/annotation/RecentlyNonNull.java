// Stand-in for androidx.annotation.RecentlyNonNull, the non-null marker of Google's SDK stubs,
// which no served AndroidX artifact ships.
package androidx.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.CLASS)
public @interface RecentlyNonNull {
}
