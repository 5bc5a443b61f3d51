/*
 * Holds one reflected field with the names a query may use for it and an optional transformer;
 * QueryFieldService builds these per class and matches path segments against the aliases.
 */
package com.fendenex.environet.evo.query;

import java.lang.reflect.Field;
import java.util.List;

/**
 * An encapsulation of a class field's aliases and its ValueTransformer.
 *
 */
public class FieldEntry
{
	private Field field;
	/**
	 * Null when the field has no custom transformer.
	 */
	private ValueTransformer valueTransformer;
	private List<String> aliases;

	public FieldEntry(Field field, ValueTransformer valueTransformer, List<String> aliases)
	{	
		this.field = field;
		this.valueTransformer = valueTransformer;
		this.aliases = aliases;
	}

	public Field getField() {
		return field;
	}

	public void setField(Field field) {
		this.field = field;
	}

	public ValueTransformer getValueTransformer() {
		return valueTransformer;
	}

	public void setValueTransformer(ValueTransformer valueTransformer) {
		this.valueTransformer = valueTransformer;
	}

	public List<String> getAliases() {
		return aliases;
	}
	
	public void setAliases(List<String> aliases) {
		this.aliases = aliases;
	}
	
	/**
	 * Matches case-insensitively, so "SiteName" finds an alias "siteName"; returns false when the
	 * alias list or the name is null.
	 */
	public boolean hasAlias(String toMatch) {
		
		boolean hasName = false;
		
		if(aliases != null && toMatch != null) {			
			for(String name : aliases) {				
				if(name.equalsIgnoreCase(toMatch)) {
					hasName = true;
					break;
				}
			}			
		}
		
		return hasName;
	}

	@Override
	public String toString() {
		return "FieldEntry [aliases=" + aliases + ", field=" + field + "]";
	}		
}
