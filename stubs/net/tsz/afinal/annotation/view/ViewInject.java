/*
 * Stand-in for the afinal library (not served by any registry): the view-injection annotation
 * that FinalFragmentActivity reads. Written from the app's own calls.
 */
package net.tsz.afinal.annotation.view;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface ViewInject {
	/** the view's id */
	int id();

	/** name of a public method (View) set as the view's click listener; "" binds nothing */
	String click() default "";

	/** name of a public method (AdapterView, View, int, long) set as the item click listener */
	String itemClick() default "";
}
