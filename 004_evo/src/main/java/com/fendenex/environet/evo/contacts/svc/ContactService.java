/*
 * Manages contact records: existence and name lookups, create, read, update, delete, bulk delete
 * by query, and CSV export and import. Each database step runs in a HibernateTransactionManager
 * callback that passes its EntityManager to HibernateContactDao, and entities and DTOs are mapped
 * by convertToDto, convertToNewEntity and convertToExistingEntity. Create, update, export and
 * import synchronize on this service instance, so the name-uniqueness check in
 * validateCreateUpdate and the write that follows it cannot interleave with another such call on
 * the same instance. importFromCsv parses the whole CSV, then creates or updates one contact per
 * row, recording per-row failures in a BatchResultDto instead of stopping.
 */
package com.fendenex.environet.evo.contacts.svc;

import com.fendenex.common.CaseInsensitiveMap;
import com.fendenex.common.util.StringUtils;
import com.fendenex.environet.evo.EvoLogger;
import com.fendenex.environet.evo.contacts.data.HibernateContactDao;
import com.fendenex.environet.evo.contacts.data.entity.ContactEntity;
import com.fendenex.environet.evo.contacts.jaxrs.dto.ContactDto;
import com.fendenex.environet.evo.data.HibernateTransactionManager;
import com.fendenex.environet.evo.jaxrs.InvalidParameterException;
import com.fendenex.environet.evo.jaxrs.dto.BatchResultDto;
import com.fendenex.environet.evo.locale.svc.LocaleService;
import com.fendenex.environet.evo.locale.svc.MessageKeys;
import com.fendenex.environet.evo.query.Query;
import com.fendenex.environet.evo.query.QueryResult;
import com.fendenex.environet.evo.svc.BeanMappingUtils;
import com.fendenex.environet.evo.svc.CommonCsvParser;
import com.fendenex.environet.evo.svc.OptimisticLockingHelper;
import com.fendenex.environet.evo.svc.TemplateChangesService;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.persistence.EntityManager;

import org.springframework.stereotype.Service;

import static com.fendenex.common.util.StringUtils.isNullOrBlank;
import static com.fendenex.environet.evo.query.Query.executeQuery;
import static org.apache.commons.collections.CollectionUtils.isNotEmpty;

@Service
public class ContactService
{
    private final ContactCsvParser contactCsvParser;
    private final TemplateChangesService templateChangesSvc;
    private final HibernateContactDao hibernateContactDao;

    public void validateExists(ContactDto contactDto)
    {
        if (contactDto != null)
        {
            validateExists(contactDto.getId());
        }
    }

    /**
     * A null or blank id passes without any lookup; only a non-blank id that is not in the
     * database throws.
     */
    public void validateExists(String contactId)
    {
        if (!isNullOrBlank(contactId) && !contactExists(contactId))
        {
            throw new InvalidParameterException(MessageKeys.CONTACT_ID_NOT_FOUND, contactId);
        }
    }

    private boolean contactExists(String contactId)
    {
        return HibernateTransactionManager.executeAndReturn(em -> hibernateContactDao.existsById(contactId, em));
    }

    public void setContactIdFromNameLookup(ContactDto contactDto,
                                           CaseInsensitiveMap<String, String> contactNameToIdMap)
    {
        // A DTO without a name is left unchanged; a name that is absent from the map throws,
        // otherwise the looked-up id overwrites the DTO's id.
        if ((contactDto != null) && !isNullOrBlank(contactDto.getName()))
        {
            String contactId = contactNameToIdMap.get(contactDto.getName());
            if (isNullOrBlank(contactId))
            {
                throw new InvalidParameterException(MessageKeys.CONTACT_NAME_NOT_FOUND, contactDto.getName());
            }
            contactDto.setId(contactId);
        }
    }

    public CaseInsensitiveMap<String, String> getContactNameToIdMap()
    {
        CaseInsensitiveMap<String, String> contactPathToIdMap = new CaseInsensitiveMap<>();

        // The map is filled inside one transaction and returned after it finishes; with no
        // contacts it is returned empty.
        HibernateTransactionManager.execute(em -> {
            List<ContactEntity> contactEntities = hibernateContactDao.find(em);

            if (isNotEmpty(contactEntities))
            {
                contactEntities.forEach(contactEntity ->
                        contactPathToIdMap.put(contactEntity.getName(), contactEntity.getId()));
            }
        });

        return contactPathToIdMap;
    }

    public ContactDto convertToDto(ContactEntity contactEntity)
    {
        ContactDto contactDto = null;
        if (contactEntity != null)
        {
            contactDto = new ContactDto();
            // Base fields such as id and version come from the shared mapper, and the four contact
            // fields are copied afterwards.
            BeanMappingUtils.convertBaseEntityToBaseDto(contactEntity, contactDto);
            contactDto.setName(contactEntity.getName());
            contactDto.setCompany(contactEntity.getCompany());
            contactDto.setPhone(contactEntity.getPhone());
            contactDto.setEmail(contactEntity.getEmail());
        }

        return contactDto;
    }

    public ContactEntity convertToNewEntity(ContactDto contactDto)
    {
        ContactEntity contactEntity = null;
        if (contactDto != null)
        {
            contactEntity = new ContactEntity();
            // The field copy and version check run first, then the created defaults are applied,
            // so a new entity carries both the updated and the created fields.
            convertToExistingEntity(contactDto, contactEntity);
            BeanMappingUtils.setDefaultCreatedFields(contactEntity);
        }
        return contactEntity;
    }

    public void convertToExistingEntity(ContactDto contactDto, ContactEntity contactEntity)
    {
        if (contactDto != null)
        {
            // The version check runs before any field is copied, so if it throws, the entity is
            // left unmodified.
            OptimisticLockingHelper.validateVersion(contactDto, contactEntity);

            BeanMappingUtils.setDefaultUpdatedFields(contactEntity);
            contactEntity.setName(contactDto.getName());
            contactEntity.setCompany(contactDto.getCompany());
            contactEntity.setPhone(contactDto.getPhone());
            contactEntity.setEmail(contactDto.getEmail());
        }
    }

    public ContactDto createContact(ContactDto contactDto)
    {
        String contactId;

        synchronized (this)
        {
            // Validation and insert share one transaction and the lock, so no other create or
            // update on this instance can take the same name between the check and the insert.
            contactId = HibernateTransactionManager.executeAndReturn(em -> {
            // Validation done here rather than when setting up entity because it involves DB lookups
                validateCreateUpdate(contactDto, false, em);

                // Create entity and save it already.
                ContactEntity contactEntity = convertToNewEntity(contactDto);
                hibernateContactDao.create(contactEntity, em);

                return contactEntity.getId();
            });
        }

        // The saved contact is re-read in a separate transaction outside the lock, so the caller
        // gets the stored state, including fields set by the default-field helpers.
        return getContact(contactId);
    }

    public QueryResult<ContactDto> getContacts(Query query)
    {
        List<ContactDto> dtos =
            HibernateTransactionManager.executeAndReturn(em -> {
                List<ContactDto> contactDtos = new ArrayList<>();

                // Every contact is loaded and converted, and the query is then applied to this
                // full list by executeQuery.
                List<ContactEntity> contactEntities = hibernateContactDao.find(em);

                if (isNotEmpty(contactEntities))
                {
                    for (ContactEntity contactEntity : contactEntities)
                    {
                        ContactDto contactDto = convertToDto(contactEntity);

                        contactDtos.add(contactDto);
                    }
                }

                return contactDtos;
            });


        return executeQuery(query, dtos);
    }

    public ContactDto getContact(String id)
    {
        return HibernateTransactionManager.executeAndReturn(em -> {
            ContactDto contactDto = null;

            // Returns null when no contact has this id.
            ContactEntity contactEntity = hibernateContactDao.findById(id, em);

            if (contactEntity != null)
            {
                contactDto = convertToDto(contactEntity);
            }

            return contactDto;
        });
    }

    /**
     * Used by the import to decide between update and create; returns null when no contact has
     * this name.
     */
    private ContactDto getContactByName(String contactName)
    {
        return HibernateTransactionManager.executeAndReturn(em -> {
            ContactDto contactDto = null;

            ContactEntity contactEntity = hibernateContactDao.findByName(contactName, em);

            if (contactEntity != null)
            {
                contactDto = convertToDto(contactEntity);
            }

            return contactDto;
        });
    }

    public ContactDto updateContact(ContactDto contactDto)
    {
        synchronized (this)
        {
            HibernateTransactionManager.execute(em -> {
                // With isUpdate true, the DTO may keep a name that already belongs to itself.
                validateCreateUpdate(contactDto, true, em);

                ContactEntity contactEntity = hibernateContactDao.findById(contactDto.getId(), em);

                // A missing id is reported as a general not-found error rather than creating the
                // record.
                if (contactEntity == null)
                {
                    throw new InvalidParameterException(MessageKeys.GENERAL_RECORD_NOT_FOUND, contactDto.getId());
                }

                convertToExistingEntity(contactDto, contactEntity);

                hibernateContactDao.update(contactEntity, em);
            });
        }

        return getContact(contactDto.getId());
    }

    public void deleteContact(String contactId)
    {
        HibernateTransactionManager.execute(em -> hibernateContactDao.delete(contactId, em));
    }

    /**
     * Each contact is deleted in its own transaction, so one failure does not undo the others.
     * Example: 5 matches with 1 failure give numberMatched 5, numberProcessed 4 and one error
     * entry holding that contact's id, name and message.
     */
    public BatchResultDto deleteContacts(Query query)
    {
        BatchResultDto batchResultDto = new BatchResultDto();

        // A missing query or filter is rejected before anything is read or deleted.
        if ((query == null) || (query.getFilter() == null))
        {
            throw new InvalidParameterException(MessageKeys.QUERY_NULL_FILTER);
        }

        QueryResult<ContactDto> queryResult = getContacts(query);
        batchResultDto.setNumberMatched(queryResult.getTotalCount());
        for (ContactDto contactDto : queryResult.getResults())
        {
            try
            {
                deleteContact(contactDto.getId());
                batchResultDto.setNumberProcessed(batchResultDto.getNumberProcessed() + 1);
            }
            catch (Exception e)
            {
                batchResultDto.addErrorMessage(String.valueOf(contactDto.getId()),
                        contactDto.getName(), e.getMessage());
            }
        }

        return batchResultDto;
    }

    public String exportToCsv(Query query)
            throws IOException
    {
        List<ContactDto> contactDtos;

        synchronized (this)
        {
            // Only the read runs under the lock; CSV formatting happens after it is released.
            contactDtos = getContacts(query).getResults();
        }

        return contactCsvParser.convertToCsv(contactDtos);
    }

    /**
     * The lock is held for the whole import; createContact and updateContact lock the same object
     * again, which Java allows because intrinsic locks are reentrant. Example: three rows, one
     * with a parse error, one naming an existing contact while updateExisting is false, and one
     * new name give numberMatched 3, numberProcessed 1 and two row errors.
     */
    public BatchResultDto importFromCsv(String csv, boolean updateExisting) throws IOException
    {
        BatchResultDto batchResultDto = new BatchResultDto();
        int numProcessed = 0;

        synchronized (this)
        {
            CommonCsvParser.CsvParseResult<ContactDto> parseResult = contactCsvParser.parseCsv(csv);

            // The matched count includes rows that failed to parse, so it can exceed the processed
            // count.
            batchResultDto.setNumberMatched(parseResult.getRows().size());

            for (CommonCsvParser.CsvParseResult.Row<ContactDto> row : parseResult.getRows())
            {
                ContactDto contactDto = row.getDto();

                try
                {
                    if (row.failed())
                    {
                        batchResultDto.addErrorMessage(null, LocaleService.formatMessage(
                                MessageKeys.GENERAL_ROW_LABEL, row.getRowNumber()), row.getMessage());
                    }
                    else
                    {
                        if (contactDto == null)
                        {
                            throw new InvalidParameterException(MessageKeys.CSV_PARSE_UNABLE_TO_PARSE_ROW);
                        }

                        if (StringUtils.isNullOrBlank(contactDto.getName()))
                        {
                            throw new InvalidParameterException(MessageKeys.CONTACT_MISSING_NAME);
                        }

                        // This is the existing contact if the names match, otherwise it will be null (i.e. will be created)
                        ContactDto existingDto = getContactByName(contactDto.getName());

                        if (existingDto != null)
                        {
                            // the contact name exists
                            if (!updateExisting)
                            {
                                throw new InvalidParameterException(MessageKeys.CONTACT_ALREADY_EXISTS);
                            }
                        }

                        if (existingDto != null)
                        {
                            // The imported values are copied onto the stored DTO, which keeps the
                            // stored id and version, so updateContact targets that record and
                            // passes its version check.
                            applyTemplateChanges(existingDto, contactDto);
                            updateContact(existingDto);
                        }
                        else
                        {
                            createContact(contactDto);
                        }

                        numProcessed++;
                    }
                }
                catch (Exception ex)
                {
                    // Exceptions without a localized message are reported with the generic
                    // unknown-error text, so each failed row still gets a readable entry.
                    String errorMessage = ex.getLocalizedMessage() == null ? LocaleService.formatMessage(MessageKeys.GENERAL_UNKNOWN_ERROR) :
                            ex.getLocalizedMessage();
                    batchResultDto.addErrorMessage(null, LocaleService.formatMessage(
                            MessageKeys.GENERAL_ROW_LABEL, row.getRowNumber()), errorMessage);
                    EvoLogger.warning("Error processing CSV: " + ex.getMessage(), ex);
                }
            }

            batchResultDto.setNumberProcessed(numProcessed);
        }

        return batchResultDto;
    }


    /**
     * The contactDto argument is the target and template is the source; each field goes through
     * templateChangesSvc.setValue with the target's setter, and that service decides whether a
     * value is written.
     */
    private void applyTemplateChanges(ContactDto contactDto, ContactDto template)
    {
        if ((contactDto == null) || (template == null))
        {
            return;
        }

        templateChangesSvc.setValue(template.getName(), contactDto::setName);
        templateChangesSvc.setValue(template.getCompany(), contactDto::setCompany);
        templateChangesSvc.setValue(template.getPhone(), contactDto::setPhone);
        templateChangesSvc.setValue(template.getEmail(), contactDto::setEmail);
    }

    private void validateCreateUpdate(ContactDto contactDto, boolean isUpdate, EntityManager em)
    {
        // A null DTO passes silently; a blank name always fails.
        if (contactDto != null)
        {
            if (isNullOrBlank(contactDto.getName()))
            {
                throw new InvalidParameterException(MessageKeys.CONTACT_MISSING_NAME);
            }

            ContactEntity existingContactEntity = hibernateContactDao.findByName(contactDto.getName(), em);

            // On create, any existing contact with this name is a duplicate; on update, only a
            // contact with a different id is. Example: updating contact A to a name held by
            // contact B throws CONTACT_DUPLICATE_NAME.
            if ((existingContactEntity == null) || (isUpdate && existingContactEntity.getId().equals(contactDto.getId())))
            {
                // No other contact has this name, or the one that has it is the contact being updated
                return;
            }
            else
            {
                throw new InvalidParameterException(MessageKeys.CONTACT_DUPLICATE_NAME, contactDto.getName());
            }
        }
    }


    /**
     * The service's only constructor receives all three collaborators.
     */
    public ContactService(ContactCsvParser contactCsvParser, TemplateChangesService templateChangesSvc,
                          HibernateContactDao hibernateContactDao)
    {
        this.contactCsvParser = contactCsvParser;
        this.templateChangesSvc = templateChangesSvc;
        this.hibernateContactDao = hibernateContactDao;
    }
}
