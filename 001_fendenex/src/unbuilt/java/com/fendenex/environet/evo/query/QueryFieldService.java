package com.fendenex.environet.evo.query;

import com.fendenex.environet.evo.jaxrs.InvalidParameterException;

import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;

/**
 * Service for finding fields based on a column name.  This will convert the column name to a path
 * in the data model that leads to the property/field in the code.  This path can be used for
 * filtering, and it can also be used for sorting fields
 */
public class QueryFieldService {

  /**
   * JAXB's XmlElement reports "##default" as its name when none is given. An annotation name equal
   * to it is treated as unset, so it never matches a column.
   */
  private static final String DEFAULT_FIELD_NAME = "##default";

  /**
   * Both boxed and primitive classes are listed. field.getType() reports primitives, while values
   * read through reflection arrive boxed.
   */
  private static final List<Type> supportedTypes = new ArrayList<Type>(
      Arrays.asList(Boolean.class, Byte.class, Character.class, Date.class, Double.class, Float.class, Integer.class, Long.class, Short.class, String.class, boolean.class, byte.class, char.class, double.class, float.class, int.class, long.class, short.class));

  /**
   * Resolves a dotted filter one segment at a time and returns one entry per segment, in path
   * order. For example, "sensors.id" on a class with a List<Sensor> field gives [sensors, id].
   * Returns an empty list for a null class or a blank filter. Throws InvalidParameterException for
   * an unknown segment or a leaf that is not a basic type.
   */
  public static List<FieldEntry> buildFieldPathToTargetField(String filter, Class<?> clazz) {

    List<FieldEntry> fieldEntries = new ArrayList<FieldEntry>();

    if (clazz == null || filter == null || filter.trim().isEmpty()) {
      return fieldEntries;
    }

    // A limit of 2 splits only at the first dot, so "a.b.c" gives ["a", "b.c"]. The recursion
    // handles the rest.
    String[] parts = filter.split("\\.", 2);
    String remainingFilter = null;

    if (parts.length > 1) {
      remainingFilter = parts[1];
    }

    // if one has a specified name, check for a matching name...otherwise, look for a matching field name
    Field field = getField(parts[0], clazz);

    if (field == null) {
      throw new InvalidParameterException("Invalid query parameter found: " + filter);
    }

    ValueTransformer valueTransformer = getCustomValueTransformer(field);

    fieldEntries.add(new FieldEntry(field, valueTransformer));

    Class fieldType = getFieldType(field);

    // A field with a transformer ends the path. Any remaining segments are checked by the
    // transformer, not resolved as fields.
    if (valueTransformer != null) {
      if (!valueTransformer.validatePath(remainingFilter, fieldType)) {
        throw new InvalidParameterException("Invalid filter name found: " + remainingFilter);
      }
    } else {
      if (parts.length == 1) {
        // if we have a simple path that was supplied, make sure it's a class we support to retrieve; if we had a list,
        // the element type of the list is checked instead
        if (field.getType().equals(List.class)) {
          // For a List field, fieldType is the element type, so List<String> is accepted and
          // List<Sensor> is not.
          if (!supportedTypes.contains(fieldType)) {
            throw new InvalidParameterException("Filter name must refer to a basic type. Invalid filter name found: " + parts[0]);
          }
        } else {
          if (!supportedTypes.contains(field.getType())) {
            throw new InvalidParameterException("Filter name must refer to a basic type. Invalid filter name found: " + parts[0]);
          }
        }
      } else {

        // For a List field this continues into the element type, so each element acts as the next
        // node.
        List<FieldEntry> fields = buildFieldPathToTargetField(parts[1], fieldType);
        fieldEntries.addAll(fields);

      }
    }

    return fieldEntries;
  }

  /**
   * Checks all fields in the field path to see if any of them are in a group that is supposed to be excluded.
   *
   * @param fieldEntries       The entries for the fields in the path.
   * @param clazz              The class that contains the first field in the entries.
   * @param excludedExtensions The groups to exclude.
   * @return True if one or more of the fields were in an annotation group that is supposed to be excluded.
   */
  public static boolean isFieldPathExcluded(List<FieldEntry> fieldEntries, Class<?> clazz, QueryExtensionGroup.Group[] excludedExtensions) {

    boolean excluded = false;

    if (fieldEntries != null && fieldEntries.size() > 0 && excludedExtensions != null && excludedExtensions.length > 0) {
      List<QueryExtensionGroup.Group> excludedGroups = Arrays.asList(excludedExtensions);
      // Declared outside the loop, so a group found at an earlier step still applies to later
      // fields that carry no group annotation of their own.
      QueryExtensionGroup.Group group = null;

      for (FieldEntry fieldEntry : fieldEntries) {
        Field field = fieldEntry.getField();
        QueryExtensionGroup fieldGroupAnnotation = getFieldAnnotation(field, QueryExtensionGroup.class);

        // clazz is the class holding the current field. It advances to each field's type (element
        // type for lists) at the end of the loop.
        QueryExtensionGroup classGroupAnnotation = getClassAnnotation(clazz, QueryExtensionGroup.class);

        if (fieldGroupAnnotation != null) {
          group = fieldGroupAnnotation.value();
        } else if (classGroupAnnotation != null) {
          group = classGroupAnnotation.value();
        }

        if(group != null && excludedGroups.contains(group)) {
          // we found an excluded group, we can exit immediately
          return true;
        }

        clazz = getFieldType(field);
      }
    }

    return excluded;
  }

  /**
   * Gets a value from the object tree given a field path.  This may result in multiple values, for example, in the case
   * of a list field.  This value is returned in a list.  If no values can be found, an empty list is returned.
   *
   * @param filterName  Name of the requested filter.
   * @param fieldPath   Field path element that represents a field we want to get a value for.
   * @param position    Position in the field path that this particular method will be getting a value for.  In the case of a
   *                    path 'Station.Sensors.Id', the position of 'Sensors' is 1, and the position of 'Id' is 2.
   * @param currentNode Current node in the object tree being examined.  For example, while evaluating position 1 in the above
   *                    example, the currentNode would be the Station object.  While evaluting the 3 in the example, the currentNode
   *                    would be ONE of the Sensor objects.
   * @return A List with Objects that represent the value(s) found.  The Object type will be a basic type.
   * An empty List is returned if no values were obtained.
   */
  public static List<Object> getValuesFromFieldPath(String filterName, List<FieldEntry> fieldPath, int position, Object currentNode, ValueTransformer.Operation operation) {

    // Recursive walk from position to the end of fieldPath. A list field fans out into one branch
    // per element. A null node or a reflection failure ends that branch with no values. position
    // must be a valid index into fieldPath.
    List<Object> values = new ArrayList<Object>();

    if (fieldPath == null || fieldPath.isEmpty() || currentNode == null) { // we could not traverse the object tree given the field path that was supplied
      return values;
    }

    FieldEntry fieldEntry = fieldPath.get(position);
    Field field = fieldEntry.getField();
    ValueTransformer valueTransformer = fieldEntry.getValueTransformer();

    Object fieldNodeValue;

    field.setAccessible(true); // allow reading private fields

    if (valueTransformer != null) {

      Object value;
      try {
        value = field.get(currentNode);
      } catch (Exception e) {
        return values;
      }

      // get the remaining path (if there was a remaining path)
      String[] parts = filterName.split("\\.", fieldPath.size() + 1);
      String lookupName = null;

      if (parts.length > fieldPath.size()) {
        lookupName = parts[parts.length - 1];
      }

      List<Object> transformedValues = valueTransformer.transformValue(value, currentNode, lookupName, operation);

      if (transformedValues == null) {
        throw new RuntimeException("The value for " + field.getName() + " was transformed but was null.");
      }

      for (Object transformedValue : transformedValues) {
        // Null transformed values are allowed. Any other value must be a basic type.
        if (transformedValue != null && !supportedTypes.contains(transformedValue.getClass())) {
          throw new RuntimeException("The value for " + field.getName() + " was transformed but is not a basic type.");
        }
      }

      values.addAll(transformedValues);

    } else if (position == fieldPath.size() - 1) {
      // we want to try and get a simple piece of data if possible
      // depending on what field they're asking for, we might be getting a multi-valued field
      // so we have to be prepared to possibly validate multiple potential values for the field being requested

      if (field.getType().equals(List.class)) {
        // we have to iterate and add the values in equality clauses for the field

        List<Object> fieldValues = null;
        try {
          fieldValues = (List<Object>) field.get(currentNode);
        } catch (Exception e) {
          return values;
        }

        if (fieldValues != null) {
          for (Object fieldValue : fieldValues) {
            if (fieldValue != null && !supportedTypes.contains(fieldValue.getClass())) {
              throw new RuntimeException("The value for " + field.getName() + " was transformed but is not a basic type.");
            }

            values.add(fieldValue);
          }
        }
      } else { // we are on primitive field
        Object fieldValue;
        try {
          fieldValue = field.get(currentNode);
        } catch (Exception e) {
          return values;
        }

        if (fieldValue != null && !supportedTypes.contains(fieldValue.getClass())) {
          throw new RuntimeException("The value for " + field.getName() + " was transformed but is not a basic type.");
        }

        // A null leaf is still added, so a reached but empty field yields one null rather than no
        // values.
        values.add(fieldValue);
      }
    } else {

      // we're not at the last field in the FieldPath, so descend into the next node(s)
      if (field.getType() == List.class) {
        // each element of the list is a node to descend into
        List<Object> fieldValues = null;
        try {
          fieldValues = (List<Object>) field.get(currentNode);
        } catch (Exception e) {
          return values;
        }

        if (fieldValues != null) {
          for (Object fieldValue : fieldValues) {
            values.addAll(getValuesFromFieldPath(filterName, fieldPath, position + 1, fieldValue, operation));
          }
        }


      } else {

        try {
          fieldNodeValue = field.get(currentNode);
        } catch (Exception e1) {
          return values;
        }

        if (fieldNodeValue != null) {
          values.addAll(getValuesFromFieldPath(filterName, fieldPath, position + 1, fieldNodeValue, operation));
        }
      }
    }

    return values;
  }


  /**
   * Matches ignoring case, in this order for each field: Java field name, QueryExtension name,
   * then XmlElement name. Fields of the class come before fields of its direct superclass, and
   * only that one superclass level is searched. The first match wins.
   */
  private static Field getField(String name, Class<?> clazz) {

    Field result = null;

    // check declared fields and parent class's declared fields...then check for a specified name and the name
    List<Field> fields = new ArrayList<Field>();
    fields.addAll(Arrays.asList(clazz.getDeclaredFields()));
    if (clazz.getSuperclass() != null) {
      fields.addAll(Arrays.asList(clazz.getSuperclass().getDeclaredFields()));
    }

    for (Field candidateField : fields) {

      if (candidateField.getName().equalsIgnoreCase(name)) {
        result = candidateField;
        break;
      }

      QueryExtension queryAnnotation = getFieldAnnotation(candidateField, QueryExtension.class);

      if (queryAnnotation != null && !DEFAULT_FIELD_NAME.equals(queryAnnotation.name()) && queryAnnotation.name().equalsIgnoreCase(name)) {
        result = candidateField;
        break;
      }

      XmlElement xmlElementAnnotation = getFieldAnnotation(candidateField, XmlElement.class);

      if (xmlElementAnnotation != null && !DEFAULT_FIELD_NAME.equals(xmlElementAnnotation.name()) && xmlElementAnnotation.name().equalsIgnoreCase(name)) {
        result = candidateField;
        break;
      }
    }

    return result;
  }

  /**
   * For a List field, returns the element type from its generic declaration. The list must be
   * declared with a concrete class argument, otherwise the casts fail.
   */
  private static Class<?> getFieldType(Field field) {

    Class type = field.getType();

    if (type == List.class) {
      ParameterizedType stringListType = (ParameterizedType) field.getGenericType();
      type = (Class<?>) stringListType.getActualTypeArguments()[0];
    }

    return type;
  }

  /**
   * Returns null when there is no QueryExtension, or when it names DefaultValueTransformer or a
   * subclass of it. Callers then read the field directly. Otherwise a new instance is created on
   * each call, which needs an accessible no-arg constructor.
   */
  private static ValueTransformer getCustomValueTransformer(Field field) {
    QueryExtension queryAnnotation = getFieldAnnotation(field, QueryExtension.class);

    ValueTransformer result = null;

    if (queryAnnotation != null && !DefaultValueTransformer.class.isAssignableFrom(queryAnnotation.valueTransformer())) {

      Class transformerClazz = queryAnnotation.valueTransformer();

      try {
        result = (ValueTransformer) transformerClazz.newInstance();
      } catch (InstantiationException e) {
        throw new RuntimeException("An error occurred while getting the value transformer " + transformerClazz.getName());
      } catch (IllegalAccessException e) {
        throw new RuntimeException("An error occurred while getting the value transformer " + transformerClazz.getName());
      }

    }

    return result;
  }

  /**
   * Only annotations declared directly on the field, matched by exact type.
   */
  private static <T extends Annotation> T getFieldAnnotation(Field field, Class<T> annotationType) {

    T result = null;

    if (field != null) {
      Annotation[] annotations = field.getDeclaredAnnotations();

      for (Annotation annotation : annotations) {
        if (annotation.annotationType() == annotationType) {
          result = (T) annotation;
          break;
        }
      }
    }

    return result;
  }

  /**
   * Checks the class, then its direct superclass only.
   */
  private static <T extends Annotation> T getClassAnnotation(Class<?> clazz, Class<T> annotationType) {

    T result = null;

    if (clazz != null) {
      Annotation[] annotations = clazz.getDeclaredAnnotations();

      for (Annotation annotation : annotations) {
        if (annotation.annotationType() == annotationType) {
          result = (T) annotation;
          break;
        }
      }

      if (result == null && clazz.getSuperclass() != null) {
        annotations = clazz.getSuperclass().getDeclaredAnnotations();

        for (Annotation annotation : annotations) {
          if (annotation.annotationType() == annotationType) {
            result = (T) annotation;
            break;
          }
        }
      }
    }

    return result;
  }

}
