// Stand-in for io.realm.annotations.Ignore of Realm Java (io.realm:realm-android-library): a field Realm does not
// store. Kept at run time, because the in-memory stand-in reads it by reflection.
package io.realm.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Ignore {
}
