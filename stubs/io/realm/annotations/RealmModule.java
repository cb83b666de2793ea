// Stand-in for Realm's io.realm.annotations.RealmModule: names the model classes a Realm
// configuration holds (read at run time by the io.realm stand-in when a module has no mediator).
package io.realm.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface RealmModule {
    boolean library() default false;

    Class<?>[] classes() default {};
}
