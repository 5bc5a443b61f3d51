/*
 * Exposes contacts over REST under a versioned path, with JSON create, read, update and delete
 * plus CSV import, CSV export and bulk delete by query. Every operation hands off to
 * ContactService. Each contact returned as JSON gets a self link from a RestLinkBuilder bound to
 * getContact, built from the request's UriInfo. Two POST methods share the collection path and are
 * told apart by Content-Type, and two GET methods are told apart by the requested media type.
 */
package com.fendenex.environet.evo.contacts.jaxrs;

import com.fendenex.environet.evo.contacts.jaxrs.dto.ContactDto;
import com.fendenex.environet.evo.contacts.svc.ContactService;
import com.fendenex.environet.evo.jaxrs.EntityNotFoundException;
import com.fendenex.environet.evo.jaxrs.InvalidParameterException;
import com.fendenex.environet.evo.jaxrs.RestLinkBuilder;
import com.fendenex.environet.evo.jaxrs.dto.BatchResultDto;
import com.fendenex.environet.evo.jaxrs.dto.LinkDto;
import com.fendenex.environet.evo.locale.svc.LocaleService;
import com.fendenex.environet.evo.locale.svc.MessageKeys;
import com.fendenex.environet.evo.query.Query;
import com.fendenex.environet.evo.query.QueryBuilder;
import com.fendenex.environet.evo.query.QueryResult;

import java.io.IOException;
import java.net.URI;

import javax.validation.Valid;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.ResponseBuilder;
import javax.ws.rs.core.UriInfo;

import org.springframework.stereotype.Controller;

/**
 * The {v: v\d+} template matches a segment such as v1 or v12. No method here reads the version
 * value.
 */
@SuppressWarnings("unused")
@Controller
@Path("/{v: v\\d+}/contacts")
public class ContactResource {

    private final ContactService contactService;
    /**
     * Created with this class and the getContact method name, and reused for every self link the
     * resource adds.
     */
    private final RestLinkBuilder restLinkBuilder =
            new RestLinkBuilder(getClass(), "getContact");

    // requests to /contacts (the contacts resource)

    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response createContact(@Valid ContactDto contactDto, @Context UriInfo uriInfo) {
        // @Valid does not reject a missing body, so a null DTO is refused here explicitly.
        if (contactDto == null) {
            throw new InvalidParameterException(MessageKeys.CONTACT_NULL_DEFINITION);
        }
        ContactDto createdContactDto = contactService.createContact(contactDto);
        // The link is built from the DTO the service returned, because that copy carries the
        // contact's id. The same href becomes the Location header of the 201 Created response.
        LinkDto selfLinkDto = restLinkBuilder.getLink(uriInfo, createdContactDto.getId());
        createdContactDto.addLink(selfLinkDto);
        URI selfLinkHref = URI.create(selfLinkDto.getHref());
        return Response.created(selfLinkHref).entity(createdContactDto).build();
    }

    /**
     * Chosen over the JSON create when the request body is text/csv. updateExisting is true unless
     * the caller passes false.
     */
    @POST
    @Consumes("text/csv")
    @Produces(MediaType.APPLICATION_JSON)
    public BatchResultDto createContactsFromCsv(String csv,
                                                 @QueryParam("updateExisting") @DefaultValue("true") boolean updateExisting
    ) throws IOException {
        if (csv == null) {
            throw new InvalidParameterException(MessageKeys.CSV_PARSE_NULL_FILE);
        }
        return contactService.importFromCsv(csv, updateExisting);
    }

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public QueryResult<ContactDto> getContacts(@Context UriInfo uriInfo) {
        // The query parameters become a filter and paging Query, and each returned contact then
        // gets its own self link.
        Query query = QueryBuilder.buildFromRequestParameters(
                QueryBuilder.toSingleValueMap(uriInfo.getQueryParameters()));
        QueryResult<ContactDto> queryResult = contactService.getContacts(query);
        for (ContactDto contactDto : queryResult.getResults()) {
            contactDto.addLink(restLinkBuilder.getLink(uriInfo, contactDto.getId()));
        }
        return queryResult;
    }

    @GET
    @Produces("text/csv")
    public Response getContactsAsCsv(@Context UriInfo uriInfo) throws IOException {
        Query query = QueryBuilder.buildFromRequestParameters(
                QueryBuilder.toSingleValueMap(uriInfo.getQueryParameters()));
        String entity = contactService.exportToCsv(query);
        // The download name comes from the localised message plus ".csv". The attachment
        // disposition tells browsers to save the response as a file.
        String fileName = LocaleService.formatMessage(MessageKeys.CSV_FILENAME_CONTACTS) + ".csv";
        ResponseBuilder responseBuilder = Response.ok(entity)
                .header("Content-Disposition", "attachment; filename=" + fileName);
        return responseBuilder.build();
    }


    // requests to /contacts/{contact-id} (a specific contact)

    @GET
    @Path("/{contact-id}")
    @Produces(MediaType.APPLICATION_JSON)
    public ContactDto getContact(@PathParam("contact-id") String contactId,
                                       @Context UriInfo uriInfo) {
        ContactDto contactDto = contactService.getContact(contactId);
        // A null from the service means there is no such contact, and it surfaces as
        // EntityNotFoundException.
        if (contactDto == null) {
            throw new EntityNotFoundException(
                    "A contact with the ID '" + contactId + "' was not found.");
        }
        contactDto.addLink(restLinkBuilder.getLink(uriInfo, contactDto.getId()));
        return contactDto;
    }

    @PUT
    @Path("/{contact-id}")
    @Produces(MediaType.APPLICATION_JSON)
    public ContactDto updateContact(@PathParam("contact-id") String contactId,
                                          @Valid ContactDto updateTemplate,
                                          @Context UriInfo uriInfo) {
        if (updateTemplate == null) {
            throw new InvalidParameterException(MessageKeys.CONTACT_NULL_DEFINITION);
        }
        // The id in the URL must equal the id in the body. A body without an id also fails this
        // check, so a PUT cannot retarget another contact.
        if (!contactId.equals(updateTemplate.getId())) {
            throw new InvalidParameterException(MessageKeys.GENERAL_ENTITY_URL_ID_MISMATCH);
        }
        ContactDto contactDto = contactService.updateContact(updateTemplate);
        // A null from the service means the contact to update does not exist.
        if (contactDto == null) {
            throw new EntityNotFoundException(
                    "A contact with the UUID '" + contactId + "' was not found.");
        }
        contactDto.addLink(restLinkBuilder.getLink(uriInfo, contactDto.getId()));
        return contactDto;
    }

    @DELETE
    @Path("/{contact-id}")
    public void deleteContact(@PathParam("contact-id") String contactId) {
        contactService.deleteContact(contactId);
    }

    @DELETE
    @Produces(MediaType.APPLICATION_JSON)
    public BatchResultDto deleteContacts(@Context UriInfo uriInfo) {
        // Builds the query without paging, so every contact matching the filters is deleted, not
        // just one page of them.
        Query query = QueryBuilder.buildFromRequestParametersNoPaging(
                QueryBuilder.toSingleValueMap(uriInfo.getQueryParameters()));
        return contactService.deleteContacts(query);
    }


    // Constructor injection

    public ContactResource(ContactService contactService) {
        this.contactService = contactService;
    }

}
