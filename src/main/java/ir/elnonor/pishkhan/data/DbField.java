/*
 * Runtime-visible field flags read by DataBaseInitiator: notNull, primary, and dbColumn false to
 * keep a field out of the table.
 */
package ir.elnonor.pishkhan.data;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface DbField {

    boolean notNull() default false;

    boolean primary() default false;

    boolean conditionalUpdate() default false;

    boolean dbColumn() default true;

    public boolean oneToMany() default false;
}
