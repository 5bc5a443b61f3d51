/*
 * Resolves dotted query paths such as "site.name" against reflected fields, reads the values at
 * such a path from objects, tests a path against excluded groups and nulls out fields a caller did
 * not select. getFieldEntries builds each class's entries once and keeps them in a shared static
 * map behind synchronized accessors. buildFieldPathToTargetField validates a path and returns its
 * entries, which getValuesFromFieldPath and isFieldPathExcluded then walk step by step. A field
 * with a custom ValueTransformer ends the path and takes the rest of it as a plain string.
 */
package com.fendenex.environet.evo.query;

import com.fendenex.environet.evo.jaxrs.InvalidParameterException;
import com.fendenex.environet.evo.locale.svc.MessageKeys;
import com.fendenex.environet.evo.query.QueryExtensionGroup.Group;
import com.fendenex.environet.evo.query.ValueTransformer.Operation;

import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.bind.annotation.XmlElement;

/**
 * A service that provides methods to construct paths of field entries from a class
 * and to retrieve annotations from those paths.
 *
 */

class QueryFieldService
{	
	/**
	 * Same marker as the default of QueryExtension.name() and of JAXB's XmlElement.name(); a name
	 * equal to it adds no alias.
	 */
	private static final String DEFAULT_FIELD_NAME = "##default";
	
	/**
	 * Keyed by class; each list holds the class's own declared fields followed by those of its
	 * superclasses, and is reached only through the synchronized helpers below.
	 */
	private final static Map<Class<?>, List<FieldEntry>> FIELD_ENTRY_CACHE = new HashMap<Class<?>, List<FieldEntry>>();
	
	/**
	 * Membership is exact class equality, so a subclass such as java.sql.Timestamp does not count
	 * as Date; enums are accepted separately in isUnsupportedType.
	 */
	private final static List<Type> supportedTypes = new ArrayList<Type>(Arrays.asList(Boolean.class, Byte.class, Character.class, Date.class, Double.class,
			Float.class, Integer.class, Long.class, Short.class, String.class));
	
	static {
		// Lets a primitive leaf field, whose getType() is e.g. int.class, pass the same check as
		// Integer.
		supportedTypes.addAll(Arrays.asList(boolean.class, byte.class, char.class, double.class, float.class, int.class, long.class, short.class));
	}
	
	/**
	 * Consumes one segment per call and recurses on the rest. Example: "site.name" on a class with
	 * a field site of type Site finds site, then recurses on "name" in Site; if that is a String
	 * field the result is [site, name]. A null class or blank name yields an empty list.
	 */
	static List<FieldEntry> buildFieldPathToTargetField(String fieldName, Class<?> clazz)	
	{		
		List<FieldEntry> fieldEntryPath =  new ArrayList<>();
		
		if(clazz != null && (fieldName != null) && (!fieldName.trim().isEmpty())) {
		
			// Limit 2 splits off only the first segment: "a.b.c" becomes ["a", "b.c"].
			String[] fieldNameParts = fieldName.split("\\.", 2);

			String remainingPath = null;
			
			if(fieldNameParts.length > 1) {
				
				remainingPath = fieldNameParts[1];
			}

			List<FieldEntry> fieldEntries = getFieldEntries(clazz);
						
			FieldEntry fieldEntry = null;
			
			if(fieldEntries != null) {
				
				for(FieldEntry entry : fieldEntries) {
					
					// First match wins, and declared fields precede superclass fields in the list,
					// so a subclass field hides a same-named inherited one.
					if(entry.hasAlias(fieldNameParts[0])) {
						fieldEntry = entry;
						break;
					}					
				}				
			}		
			
			if(fieldEntry == null) {
			
				// At deeper levels fieldName is only the unresolved remainder, so the message
				// names that suffix rather than the full path.
				throw new InvalidParameterException(MessageKeys.QUERY_INVALID_PARAMETER, fieldName);
			} 
			else {
				// We found the top-level field.
				fieldEntryPath.add(fieldEntry);
				
				// For a List or Set field this is the element type, which the rest of the path is
				// resolved against.
				Class<?> childType = getFieldType(fieldEntry.getField());
				
				if(fieldEntry.getValueTransformer() != null) {
					// We have a valueTransformer here. This can do whatever it wants
					// with the rest of the path, so match the rest of the path against
					// it and return.				
					if(!fieldEntry.getValueTransformer().validatePath(remainingPath, childType)) {
					
						throw new InvalidParameterException(MessageKeys.QUERY_INVALID_FILTER_NAME, remainingPath);
					}
				}
				else {
					
					// The last segment must name a supported scalar, an enum, or a List or Set of
					// either; a nested object is rejected.
					if(fieldNameParts.length == 1) {
						// We've reached the end of the path, but if this is a List or a Set,
						// check the child type rather than the field type
						if(fieldEntry.getField().getType().equals(List.class) || fieldEntry.getField().getType().equals(Set.class)) {
							if(isUnsupportedType(childType)) {
								throw new InvalidParameterException(MessageKeys.QUERY_INVALID_FILTER_NAME_TYPE, fieldNameParts[0]);
							}
						}
						else if(isUnsupportedType(fieldEntry.getField().getType())) {
							throw new InvalidParameterException(MessageKeys.QUERY_INVALID_FILTER_NAME_TYPE, fieldNameParts[0]);
						}			
					}
					else {
						
						// We need to recurse.					
						fieldEntryPath.addAll(buildFieldPathToTargetField(fieldNameParts[1], childType));
					}
				}
			}			
		}
		
		return fieldEntryPath;
	}
	
	/**
	 * Keeps a running group: a field's own QueryExtensionGroup wins, else the one on the class
	 * holding it (or that class's direct superclass), else the previous step's group carries on.
	 * Example: class tagged EVO, path [site, name], Site tagged NIAGARA, no field tags gives EVO
	 * then NIAGARA, so exclusions [NIAGARA] return true. Matching is by equality, so excluding EVO
	 * does not catch EVO_NIAGARA. Null or empty input returns false.
	 */
	static boolean isFieldPathExcluded(List<FieldEntry> fieldEntryPath, Class<?> parentType,
			Group[] exclusions)
	{
		boolean isExcluded = false;
		
		if(fieldEntryPath != null && (fieldEntryPath.size() > 0) && (exclusions != null) && (exclusions.length > 0)) {
		
			List<Group> exclusionList = Arrays.asList(exclusions);
			
			Group currentGroup = null;
			
			for(FieldEntry fieldEntry : fieldEntryPath) {

				Field field = fieldEntry.getField();
			
				QueryExtensionGroup fieldQueryExtensionGroup = getFieldAnnotation(field, QueryExtensionGroup.class);
			
				QueryExtensionGroup parentClassQueryExtensionGroup = getClassAnnotation(parentType, QueryExtensionGroup.class);
				
				if(fieldQueryExtensionGroup != null) {
					
					currentGroup = fieldQueryExtensionGroup.value();
				}
				else if(parentClassQueryExtensionGroup != null) {
									
					currentGroup = parentClassQueryExtensionGroup.value();
				}
							
				if((currentGroup != null) && exclusionList.contains(currentGroup)) {					
					
					isExcluded = true;
					
					break;
				}
				
				// Advances to the element type so the next entry's class-level tag is read from
				// the class that declares that field.
				parentType = getFieldType(field);
			}													
		}
		
		return isExcluded;
	}

	/**
	 * obj must hold the entry at fieldPathIndex, index 0 being the first segment, and fieldName
	 * must be the path that built fieldEntryPath. Collections at middle steps fan out, so the
	 * result is a flat list of every leaf value reached. A null object or empty path yields
	 * nothing, and a failed reflective read returns the list as it stands.
	 */
	@SuppressWarnings("unchecked")
	static List<Object> getValuesFromFieldPath(String fieldName, List<FieldEntry> fieldEntryPath, int fieldPathIndex, Object obj, Operation operation)
	{
		List<Object> fieldValues = new ArrayList<Object>();

		if((fieldEntryPath != null) && !fieldEntryPath.isEmpty() && (obj != null)) {
			
			FieldEntry fieldEntry = fieldEntryPath.get(fieldPathIndex);
			
			Field field = fieldEntry.getField();
				
			ValueTransformer valueTransformer = fieldEntry.getValueTransformer();
									
			field.setAccessible(true);
			
			if(valueTransformer != null) {
								
				Object fieldValue;
				
				try {
					
					fieldValue = field.get(obj);
				}
				catch(Exception ex) {
				
					// This shouldn't happen
					return fieldValues;
				}
				
				// buildFieldPathToTargetField adds no entry after a transformer, so the first size
				// segments belong to entries and the rest stays joined. Example: path [a, b] and
				// "a.b.c.d" split with limit 3 give ["a", "b", "c.d"], so remainingPath is "c.d";
				// "a.b" leaves it null.
				String[] fieldNameParts = fieldName.split("\\.", fieldEntryPath.size() + 1);
				
				String remainingPath = null;
				
				if(fieldNameParts.length > fieldEntryPath.size()) {
					
					remainingPath = fieldNameParts[fieldNameParts.length - 1];
				}

				List<Object> transformedValues = valueTransformer.transformValue(fieldValue, obj, remainingPath, operation);
				
				// An empty list is allowed and adds nothing; null elements pass the type check
				// below.
				if(transformedValues == null) {
					
					throw new RuntimeException("The value for " + field.getName() + " was transformed but was null.");
				}
				
				// Check that the transformed value is a basic type
				for(Object value : transformedValues) {
					
					if((value != null) && isUnsupportedType(value.getClass())) {
					
						throw new RuntimeException("The value for " + field.getName() + " was transformed but is not a basic type.");
					}
				}

				fieldValues.addAll(transformedValues);
			}
			else {

				if(fieldPathIndex == (fieldEntryPath.size() - 1)) {						

					// Each element of a leaf collection is added separately; a Set is copied into
					// a list, so order follows the set's iteration.
					if(field.getType().equals(List.class) || field.getType().equals(Set.class)) {
						
						List<Object> fieldValue;
						
						try {
							
							if(field.getType().equals(Set.class)) {
								fieldValue = new ArrayList<Object>((Set<Object>)field.get(obj));
							}
							else {
								fieldValue = (List<Object>)field.get(obj);
							}
						}
						catch(Exception ex) {
							
							return fieldValues;
						}
											
						// Add values to list for filtering to be done.
						if(fieldValue != null) {
							
							for(Object value : fieldValue) {
								
								if((value != null) && isUnsupportedType(value.getClass())) {
								
									throw new RuntimeException("The value for " + field.getName() + " was transformed but is not a basic type.");
								}
								
								fieldValues.add(value);	
							}												
						}															
					}
					else if(field.getType().isEnum()) {
						
						String fieldValue;
						
						try {
							
							// Enums are reported by name(). A null enum field throws inside the
							// try and so adds nothing, whereas a null scalar below is added as a
							// null entry.
							fieldValue = ((Enum<?>)field.get(obj)).name();
						}
						catch(Exception ex) {
							
							return fieldValues;
						}
									
						fieldValues.add(fieldValue);
					}
					else {
						
						Object fieldValue;
						
						try {
							
							fieldValue = field.get(obj);
						}
						catch(Exception ex) {
							
							return fieldValues;
						}
						
						if((fieldValue != null) && isUnsupportedType(fieldValue.getClass())) {
							
							throw new RuntimeException("The value for " + field.getName() + " was transformed but is not a basic type.");
						}
						
						fieldValues.add(fieldValue);
					}
				}
				else {
					
					// Each element of a middle List or Set is descended into separately; null
					// elements add nothing because the recursive call skips a null obj.
					if(field.getType().equals(List.class) || field.getType().equals(Set.class)) {
						
						List<Object> list;
						
						try {																
							if(field.getType().equals(Set.class)) {
								list = new ArrayList<Object>((Set<Object>)field.get(obj));
							}
							else {
								list = (List<Object>)field.get(obj);
							}
						}
						catch(Exception ex) {
							
							return fieldValues;
						}
						
						if(list != null) {
							
							for(Object item : list) {
								
								fieldValues.addAll(getValuesFromFieldPath(fieldName, fieldEntryPath, fieldPathIndex + 1, item, operation));
							}
						}														
					}
					else {
					
						Object item;
											
						try {
							
							item = field.get(obj);
						}
						catch(Exception ex) {
							
							return fieldValues;
						}
						
						// A null middle object ends this branch without values.
						if(item != null) {
									
							fieldValues.addAll(getValuesFromFieldPath(fieldName, fieldEntryPath, fieldPathIndex + 1, item, operation));
						}
					}													
				}
			}			
		}
		
		return fieldValues;
	}

	/**
	 * Prunes item in place: a selection that is a field's alias keeps it whole, "*" keeps every
	 * field whole, and "alias.rest" keeps the field and prunes its child by rest; unmatched
	 * nullable fields become null. Example: ["name", "site.id"] keeps name, prunes site down to
	 * id, and nulls the other nullable fields. item must be non-null since its class is read
	 * first.
	 */
	public static void unsetUnselectedFields(List<String> selectedFields, Object item) throws Exception {
		
		List<FieldEntry> fieldEntries = getFieldEntries(item.getClass());
		
		if(fieldEntries != null) {
			
			for(FieldEntry fieldEntry : fieldEntries) {
				
				List<String> childSelectedFields = new ArrayList<String>();
			
				boolean matchedSelectedField = false;
					
				for(String selectedField : selectedFields) {
					
					// Only the first segment is compared, and a field selected both whole and by a
					// sub-path goes down the pruning branch.
					String[] fieldNameParts = selectedField.split("\\.", 2);
					
					if(selectedField.equals("*") || (fieldEntry.hasAlias(fieldNameParts[0]))) {
						
						matchedSelectedField = true;
						
						if(fieldNameParts.length > 1) {
							
							childSelectedFields.add(fieldNameParts[1]);
						}
					}																		
				}
				
				Field field = fieldEntry.getField();
				
				// With sub-selections, the child is pruned instead of kept whole. List and Set
				// elements are pruned one by one, and any other non-null value is pruned as a
				// single object.
				if(childSelectedFields.size() > 0) {
																										
					field.setAccessible(true);
					
					Object childItem = field.get(item);
					
					if(childItem instanceof Collection) {
						
						for(Object subItem : ((Collection<?>)childItem)) {
							
							unsetUnselectedFields(childSelectedFields, subItem);
						}
						
					}
					else if(childItem != null){
						
						unsetUnselectedFields(childSelectedFields, childItem);
					}						
				}
				else if(!matchedSelectedField && !field.getType().isPrimitive() && ((field.getModifiers() & Modifier.FINAL) != Modifier.FINAL) && !Modifier.isStatic(field.getModifiers())) {
					
					// Only unmatched, non-primitive, non-final, non-static fields reach here,
					// because primitives cannot hold null.
					field.setAccessible(true);
					
					field.set(item, null);
				}				
			}
		}
	}
	
	/**
	 * Builds one entry per declared field, static and synthetic ones included, with the Java name
	 * as first alias, then any QueryExtension and XmlElement names that differ from the default.
	 * Superclass entries are appended recursively until a java.lang class such as Object is
	 * reached, and the combined list is cached. Returns null only for a null class.
	 */
	private static List<FieldEntry> getFieldEntries(Class<?> clazz)
	{
		List<FieldEntry> fieldEntries = getFromFieldEntryCache(clazz);
		
		if((fieldEntries == null) && (clazz != null)) {
		
			fieldEntries = new ArrayList<FieldEntry>();
		
			List<Field> allClassFields = new ArrayList<Field>(Arrays.asList(clazz.getDeclaredFields()));
										
			for(Field field : allClassFields) {
				
				ValueTransformer customValueTransformer = getCustomValueTransformer(field);
				
				List<String> aliases = new ArrayList<String>();
				
				aliases.add(field.getName());
				
				QueryExtension queryExtension = getFieldAnnotation(field, QueryExtension.class);
				
				if(queryExtension != null) {
					
					if(!DEFAULT_FIELD_NAME.equals(queryExtension.name())) {
						aliases.add(queryExtension.name());
					}					
				}
				
				XmlElement xmlElementAnnotation = getFieldAnnotation(field, XmlElement.class);

				if(xmlElementAnnotation != null) {
					
					if(!DEFAULT_FIELD_NAME.equals(xmlElementAnnotation.name())) {
						aliases.add(xmlElementAnnotation.name());
					}
				}							

				FieldEntry fieldEntry = new FieldEntry(field, customValueTransformer, aliases);
				
				fieldEntries.add(fieldEntry);
			}
			
			if((clazz.getSuperclass() != null) && !isJavaLang(clazz.getSuperclass())) {
				
				fieldEntries.addAll(getFieldEntries(clazz.getSuperclass()));
			}						
			
			addToFieldEntryCache(clazz, fieldEntries);
		}
		
		return fieldEntries;
	}
	
	private synchronized static void addToFieldEntryCache(Class<?> clazz, List<FieldEntry> fieldEntries)
	{
		FIELD_ENTRY_CACHE.put(clazz, fieldEntries);
	}

	private synchronized static List<FieldEntry> getFromFieldEntryCache(Class<?> clazz)
	{
		List<FieldEntry> fieldEntries = null;
		
		if(clazz != null) {
		
			fieldEntries = FIELD_ENTRY_CACHE.get(clazz);
		}
		
		return fieldEntries;
	}
	
	private static boolean isJavaLang(Class<?> clazz) 
	{
		return clazz.getName().startsWith("java.lang");
	}	
	
	/**
	 * Unwraps fields declared exactly as List or Set to their first type argument, e.g.
	 * List<Sensor> gives Sensor. The casts need a concrete class argument, so such fields cannot
	 * be raw or wildcard-typed.
	 */
	private static Class<?> getFieldType(Field field)
	{
		Class<?> fieldType = field.getType();
		
		if(fieldType == List.class || fieldType == Set.class) {
			
			ParameterizedType pt = (ParameterizedType)field.getGenericType();
			
			fieldType = (Class<?>)pt.getActualTypeArguments()[0];			
		}			
		
		return fieldType;
	}
	
	/**
	 * Returns null when the field has no QueryExtension or names DefaultValueTransformer or a
	 * subclass of it. Otherwise an instance is made through the no-argument constructor, once per
	 * field since entries are cached.
	 */
	private static ValueTransformer getCustomValueTransformer(Field field)
	{
		ValueTransformer valueTransformer = null;
		
		QueryExtension queryExtension = getFieldAnnotation(field, QueryExtension.class);
		
		if((queryExtension != null) && !DefaultValueTransformer.class.isAssignableFrom(queryExtension.valueTransformer())) {
			
			Class<? extends ValueTransformer> valueTransformerClass = queryExtension.valueTransformer();
			
			try {
				valueTransformer = valueTransformerClass.newInstance();
			} 
			catch (InstantiationException | IllegalAccessException e) {
				
				throw new RuntimeException("An error occurred while getting the value transformer " + valueTransformerClass.getName());
			}
		}
		
		return valueTransformer;
	}
	
	/**
	 * Looks only at annotations declared directly on the field, matching the exact annotation
	 * type.
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Annotation> T getFieldAnnotation(Field field, Class<T> annotationClass)
	{
		T matchedAnnotation = null;
		
		if(field != null) {			
			for(Annotation annotation : field.getDeclaredAnnotations()) {			
							
				if(annotation.annotationType() == annotationClass) {
					matchedAnnotation = (T)annotation;
					break;
				}
			}			
		}
		
		return matchedAnnotation;
	}

	
	/**
	 * Checks the class, then only its direct superclass; annotations further up are not found.
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Annotation> T getClassAnnotation(Class<?> targetClass, Class<T> annotationClass)
	{
		T matchedAnnotation = null;
		
		if(targetClass != null) {			
			for(Annotation annotation : targetClass.getDeclaredAnnotations()) {			
							
				if(annotation.annotationType() == annotationClass) {
					matchedAnnotation = (T)annotation;
					break;
				}
			}
			
			if((matchedAnnotation == null) && (targetClass.getSuperclass() != null)) {
				
				for(Annotation annotation : targetClass.getSuperclass().getDeclaredAnnotations()) {			
					
					if(annotation.annotationType() == annotationClass) {
						matchedAnnotation = (T)annotation;
						break;
					}
				}
			}
		}
		
		return matchedAnnotation;
	}
	
	/**
	 * Enums pass regardless; every other type must be exactly one listed in supportedTypes.
	 */
	private static boolean isUnsupportedType(Class<?> type)
	{
		return (!type.isEnum() && !supportedTypes.contains(type));		
	}	
}
