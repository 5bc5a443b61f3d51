/*
 * Manages the station's LDAP user prototypes by turning each operation into a request that is sent
 * through NiagaraClient. Requests go either to the collection route or to a per-name subpath built
 * by prototypePath. A single read turns EntityNotFoundException into null. Create and update
 * marshal the DTO through entityRequest, which wraps JAXBException in DataSourceException. Batch
 * update first lists the matches with the query, then updates them one by one by name and counts
 * the outcome. Batch delete instead sends the query in one DELETE and returns the station's own
 * BatchResultDto.
 */
package com.fendenex.environet.evo.admin.svc;

import com.fendenex.environet.evo.admin.jaxrs.dto.LdapUserPrototypeDto;
import com.fendenex.environet.evo.data.NiagaraClient;
import com.fendenex.environet.evo.jaxrs.DataSourceException;
import com.fendenex.environet.evo.jaxrs.EntityNotFoundException;
import com.fendenex.environet.evo.jaxrs.NiagaraRequestBuilder;
import com.fendenex.environet.evo.jaxrs.dto.BatchResultDto;
import com.fendenex.environet.evo.jaxrs.dto.NiagaraRequestDto;
import com.fendenex.environet.evo.query.Query;
import com.fendenex.environet.evo.query.QueryResult;

import javax.xml.bind.JAXBException;

import org.springframework.stereotype.Service;

/**
 * The user prototypes of the station's LDAP authentication: users who log in through LDAP take
 * the prototype their directory entry names. The station keeps them, by name, under its
 * {@code /ldap-user-prototypes} route.
 */
@Service
public class LdapUserPrototypeService {

    static final String LDAP_USER_PROTOTYPES_PATH = "/ldap-user-prototypes";

    private final NiagaraClient niagaraClient;

    public LdapUserPrototypeService(NiagaraClient niagaraClient) {
        this.niagaraClient = niagaraClient;
    }

    public QueryResult<LdapUserPrototypeDto> getLdapUserPrototypes(Query query) {
        NiagaraRequestDto niagaraRequestDto = NiagaraRequestBuilder.get(LDAP_USER_PROTOTYPES_PATH)
                .withQuery(query)
                .build();
        // Passing the raw QueryResult class together with the element class lets the client parse
        // the generic result list as LdapUserPrototypeDto.
        return niagaraClient.sendRequest(niagaraRequestDto, QueryResult.class, LdapUserPrototypeDto.class);
    }

    /**
     * @return the prototype, or null when the station has none of that name
     */
    public LdapUserPrototypeDto getLdapUserPrototype(String prototypeName) {
        NiagaraRequestDto niagaraRequestDto = NiagaraRequestBuilder.get(prototypePath(prototypeName)).build();
        try {
            return niagaraClient.sendRequest(niagaraRequestDto, LdapUserPrototypeDto.class);
        } catch (EntityNotFoundException e) {
            return null;
        }
    }

    public LdapUserPrototypeDto createLdapUserPrototype(LdapUserPrototypeDto ldapUserPrototypeDto) {
        // A POST to the collection route with the prototype as its body; the reply is the
        // prototype as the station created it.
        return niagaraClient.sendRequest(entityRequest(NiagaraRequestBuilder.post(LDAP_USER_PROTOTYPES_PATH), ldapUserPrototypeDto),
                LdapUserPrototypeDto.class);
    }

    /**
     * A name in the update renames the prototype.
     */
    public LdapUserPrototypeDto updateLdapUserPrototype(String prototypeName, LdapUserPrototypeDto ldapUserPrototypeDto) {
        // The path carries the current name, and the body may carry a new one.
        return niagaraClient.sendRequest(entityRequest(NiagaraRequestBuilder.put(prototypePath(prototypeName)), ldapUserPrototypeDto),
                LdapUserPrototypeDto.class);
    }

    /**
     * Updates each prototype the query matches; one that fails is reported and the others go on.
     */
    public BatchResultDto updateLdapUserPrototypes(LdapUserPrototypeDto ldapUserPrototypeDto, Query query) {
        BatchResultDto batchResultDto = new BatchResultDto();
        // The query is applied by the station in this GET, not locally.
        QueryResult<LdapUserPrototypeDto> prototypes = getLdapUserPrototypes(query);
        // The count is the size of the returned results list, which is the list the loop below
        // visits.
        batchResultDto.setNumberMatched(prototypes.getResults().size());
        for (LdapUserPrototypeDto prototype : prototypes.getResults()) {
            try {
                updateLdapUserPrototype(prototype.getPrototypeName(), ldapUserPrototypeDto);
                batchResultDto.setNumberProcessed(batchResultDto.getNumberProcessed() + 1);
            } catch (RuntimeException e) {
                batchResultDto.addErrorMessage(prototype.getId(), prototype.getPrototypeName(), e.getLocalizedMessage());
            }
        }
        return batchResultDto;
    }

    public void deleteLdapUserPrototype(String prototypeName) {
        // No response type is given and the result is ignored.
        niagaraClient.sendRequest(NiagaraRequestBuilder.delete(prototypePath(prototypeName)).build(), null);
    }

    public BatchResultDto deleteLdapUserPrototypes(Query query) {
        NiagaraRequestDto niagaraRequestDto = NiagaraRequestBuilder.delete(LDAP_USER_PROTOTYPES_PATH)
                .withQuery(query)
                .build();
        // The station applies the query and does the deletions itself, and its reply is parsed as
        // the batch result.
        return niagaraClient.sendRequest(niagaraRequestDto, BatchResultDto.class, LdapUserPrototypeDto.class);
    }

    private static String prototypePath(String prototypeName) {
        // The name is appended as it is, so "admin" gives "/ldap-user-prototypes/admin".
        return LDAP_USER_PROTOTYPES_PATH + "/" + prototypeName;
    }

    private static NiagaraRequestDto entityRequest(NiagaraRequestBuilder builder, LdapUserPrototypeDto ldapUserPrototypeDto) {
        try {
            // Shared by create and update, so both report marshaling failures the same way.
            return builder.entity(ldapUserPrototypeDto).build();
        } catch (JAXBException e) {
            throw new DataSourceException("Error marshaling LDAP user prototype", e);
        }
    }
}
