/*
 * Tags a field or class with a group that queries can exclude; a field's own tag takes precedence
 * over the tag on the class holding it.
 */
package com.fendenex.environet.evo.query;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD, ElementType.TYPE})
public @interface QueryExtensionGroup
{
	public enum Group {EVO, NIAGARA, EVO_NIAGARA};
	
	public Group value();
}
