/*
 * Marks a field for queries with an extra alias and a transformer; the "##default" name and
 * DefaultValueTransformer mean no extra alias and no custom transformer.
 */
package com.fendenex.environet.evo.query;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD})
public @interface QueryExtension
{
	public String name() default "##default";
	
	public Class<? extends ValueTransformer> valueTransformer() default DefaultValueTransformer.class;
}
