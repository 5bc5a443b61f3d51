package com.fendenex.environet.evo.facilities.svc;

import com.fendenex.environet.evo.facilities.data.entity.CustomFieldDomainEntity;
import com.fendenex.environet.evo.facilities.data.entity.CustomFieldEntity;
import com.fendenex.environet.evo.jaxrs.InvalidParameterException;
import com.fendenex.environet.evo.locale.svc.MessageKeys;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.CollectionUtils;
import org.springframework.stereotype.Service;

/**
 * Custom field service is a supporting service to manage custom fields for the various domains.
 * <p>
 * Custom fields are handled as CustomFieldEntity lists on the database side and as name/value maps on the DTO side.
 * The domain level CSV parser and service classes translate between the DTOs and entity records via these supporting
 * generic methods.
 */
@Service
public class CustomFieldService {

    private final CustomFieldDomainService customFieldDomainService;

    /**
     * Marks a CSV column as a custom field. A domain name "Owner" becomes the header "#Owner".
     */
    private static String CUSTOM_FIELD_CSV_HEADER_PREFIX = "#";

    /**
     * Applies the non-null values of a template on top of the given custom fields.
     *
     * @param customFields the custom fields from the DTO. These may be NULL in the instance where a template is applied,
     *                     but not every form submit by a user will have all custom fields.
     * @param template     optional template that may be applied
     * @return the custom fields with the template values applied.
     */
    public Map<String, String> applyTemplateChangesToCustomFields(Map<String, String> customFields,
                                                                 Map<String, String> template) {

        // ONLY if there are values in the template will the custom fields get updated by the template. Template values
        // overwrite incoming fields of the same name.
        if (template != null && !template.isEmpty()) {
            // also if they are NULL then configure in order to be able to apply the values from the template.
            if (customFields == null) {
                // A null map becomes a new map only when there is a template to apply. Otherwise
                // the caller's map is changed in place. Example: fields {a=1, b=2} with template
                // {b=9, c=null} gives {a=1, b=9}.
                customFields = new HashMap<>();
            }
            for (Map.Entry<String, String> entry : template.entrySet()) {
                if (entry.getValue() != null) {
                    customFields.put(entry.getKey(), entry.getValue());
                }
            }
        }
        // With a null or empty template the argument is returned unchanged, null included.
        return customFields;
    }

    /**
     * Validations for custom fields. All incoming custom field names must exist for the domain.
     *
     * @param customFields         the set of fields to validate
     * @param customFieldDomainType used to determine valid field names.
     */
    public void validateCustomFields(Map<String, String> customFields,
                                     CustomFieldDomainType customFieldDomainType) {

        // validate the custom fields map
        if (customFields != null && !customFields.isEmpty()) {
            // Names must match exactly, including case, unlike the case-insensitive collision
            // check on domain records.
            List<String> customFieldDomainNames = customFieldDomainService.getDomainNames(customFieldDomainType);
            for (String customFieldMapKey : customFields.keySet()) {
                if (!customFieldDomainNames.contains(customFieldMapKey)) {
                    throw new InvalidParameterException(MessageKeys.CUSTOM_FIELD_DOMAIN_NAME_NOT_FOUND,
                            customFieldMapKey);
                }
                // Values must be non-null. Up to 255 characters pass and 256 are rejected.
                if (customFields.get(customFieldMapKey).length() > 255) {
                    throw new InvalidParameterException(MessageKeys.CUSTOM_FIELD_DOMAIN_VALUE_EXCEEDS_LENGTH,
                            customFieldMapKey, 255);
                }
            }
        }
    }

    /**
     * Supporting method that converts a map of custom fields from the DTO into the entity list.
     *
     * @param customFieldDtoMap        map from the DTO
     * @param customFieldEntities      list from entity, cleared before adding on to, pass null to create a new one
     * @param customFieldDomainType    domain type being handled
     * @param customFieldConstructor   supporting lambda function to avoid reflection.
     * @param <T>                      CustomField entity class that corresponds to the entity list passed in
     * @return the filled list, or null if none was passed in and there were no fields
     */
    public <T extends CustomFieldEntity> List<T> processCustomFields(Map<String, String> customFieldDtoMap,
                                                                     List<T> customFieldEntities,
                                                                     CustomFieldDomainType customFieldDomainType,
                                                                     ConstructorCallback<T> customFieldConstructor) {

        // make sure to clear out old list first if not null. This will be the scenario when processing for an Update.
        if (customFieldEntities != null) {
            // Cleared in place, so the caller keeps the same list instance and gets it refilled.
            customFieldEntities.clear();
        }

        // A null or empty map leaves a passed-in list empty and returns null when no list was
        // passed.
        if (customFieldDtoMap != null && !customFieldDtoMap.isEmpty()) {
            // if it doesn't originally exist then create it
            if (customFieldEntities == null) {
                customFieldEntities = new ArrayList<>();
            }
            // Domain records are loaded once per call, not once per field.
            Map<String, CustomFieldDomainEntity> customFieldDomainEntityMap = customFieldDomainService.getDomainEntityMap(customFieldDomainType);
            for (Map.Entry<String, String> customFieldEntry : customFieldDtoMap.entrySet()) {
                T customFieldEntity = customFieldConstructor.invoke();
                // A name that is not defined for the type gets a null domain. validateCustomFields
                // rejects such names.
                customFieldEntity.setDomain(customFieldDomainEntityMap.get(customFieldEntry.getKey()));
                customFieldEntity.setValue(customFieldEntry.getValue());
                customFieldEntities.add(customFieldEntity);
            }
        }
        return customFieldEntities;
    }

    /**
     * Supporting method that converts a list of custom field entities into a map to be added as a DTO field.
     *
     * @param customFields the list of custom field entities
     * @return a Map that represents the custom fields dictionary in the DTO.
     */
    public Map<String, String> convertCustomFieldsToDtoMap(List<? extends CustomFieldEntity> customFields) {
        // Always returns a map, empty for a null or empty list. Each entity needs a domain, since
        // its name becomes the key.
        Map<String, String> customFieldDtoMap = new HashMap<>();
        if (CollectionUtils.isNotEmpty(customFields)) {
            for (CustomFieldEntity customFieldEntity : customFields) {
                customFieldDtoMap.put(customFieldEntity.getDomain().getName(),
                        customFieldEntity.getValue());
            }
        }
        return customFieldDtoMap;
    }

    /**
     * Supporting method for CSV processing which adds any custom field columns to the header.
     *
     * @param headers                 existing headers to append to
     * @param customFieldDomainNames the custom fields names for the domain object in question
     */
    public void addCustomFieldHeadersToCsv(List<String> headers, List<String> customFieldDomainNames) {
        // Headers follow the order of customFieldDomainNames. addCustomFieldValuesToCsv needs the
        // same list in the same order so values line up under them.
        if (CollectionUtils.isNotEmpty(customFieldDomainNames)) {
            customFieldDomainNames
                    .forEach((customFieldDomainName) -> headers.add(CUSTOM_FIELD_CSV_HEADER_PREFIX + customFieldDomainName));
        }
    }

    /**
     * Supporting method for CSV processing which does positional adds for custom fields values to an entry for the
     * row.
     *
     * @param customFields            existing custom fields to process from
     * @param row                    existing row to append to
     * @param customFieldDomainNames the custom fields names for the domain object in question
     */
    public void addCustomFieldValuesToCsv(Map<String, String> customFields, List<String> row,
                                          List<String> customFieldDomainNames) {
        // A null or empty map adds no cells at all rather than blanks. With a non-empty map, each
        // undefined name gets an empty cell.
        if (CollectionUtils.isNotEmpty(customFieldDomainNames) && customFields != null && !customFields.isEmpty()) {
            customFieldDomainNames
                    .forEach((customFieldDomainName) -> row
                            .add(customFields.getOrDefault(customFieldDomainName, "")));
        }
    }

    /**
     * Handle one custom field and possibly add it to the map of fields that will be handled by the caller.
     *
     * @param customFields            the custom fields map that may either be added to or created
     * @param columnName             name of the column from CSV
     * @param columnValue            value of the column to assign to custom field
     * @param customFieldDomainNames the list of defined custom fields for the domain in question
     * @return the same map that was passed in or a new one if one was not passed in.
     */
    public Map<String, String> processCustomFieldFromCsv(Map<String, String> customFields, String columnName,
                                                         String columnValue, List<String> customFieldDomainNames) {
        // Always returns a non-null map, even when the column is not a custom field.
        if (customFields == null) {
            customFields = new HashMap<>();
        }
        // do a case-insensitive comparison between the column name and the header
        for (String customFieldDomainName : customFieldDomainNames) {
            // Column "#owner" matches domain name "Owner", and the value is stored under the
            // domain's own spelling. The names list must be non-null.
            if (columnName.equalsIgnoreCase(CUSTOM_FIELD_CSV_HEADER_PREFIX + customFieldDomainName)) {
                customFields.put(customFieldDomainName, columnValue);
            }
        }
        return customFields;
    }

    /**
     * Constructor
     *
     * @param customFieldDomainService injected as a supporting service
     */
    public CustomFieldService(CustomFieldDomainService customFieldDomainService) {
        this.customFieldDomainService = customFieldDomainService;
    }

    // For supporting methods
    public interface ConstructorCallback<T extends CustomFieldEntity> {
        /**
         * Supplies a fresh entity per field, so processCustomFields can build T without
         * reflection.
         */
        T invoke();
    }
}
