/*
 * Lists, creates, renames and deletes the user service's prototypes, addressed by their unescaped
 * names. Names pass through SlotPath.escape whenever they name or look up a slot, and convertToDto
 * unescapes them, so clients never see slot escapes. Every method fetches the user service again
 * through getUserService. findPrototype turns a missing name into a not-found error, and
 * validateName guards creation and renaming against blank or taken names. Queries run in memory
 * over all prototypes after they are converted to DTOs.
 */
package com.fendenex.environet.niagara.admin.jaxrs;

import com.fendenex.common.util.StringUtils;
import com.fendenex.environet.evo.admin.jaxrs.dto.LdapUserPrototypeDto;
import com.fendenex.environet.evo.jaxrs.EntityNotFoundException;
import com.fendenex.environet.evo.jaxrs.InvalidParameterException;
import com.fendenex.environet.evo.jaxrs.dto.BatchResultDto;
import com.fendenex.environet.evo.locale.svc.MessageKeys;
import com.fendenex.environet.evo.query.Query;
import com.fendenex.environet.evo.query.QueryResult;
import com.fendenex.environet.niagara.jaxrs.BaseResource;

import java.util.ArrayList;
import java.util.List;

import javax.baja.naming.SlotPath;
import javax.baja.sys.Sys;
import javax.baja.user.BUserPrototype;
import javax.baja.user.BUserService;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;

/**
 * The user prototypes of the station's LDAP authentication, kept by its user service, by name.
 */
@Path("/ldap-user-prototypes")
public class LdapUserPrototypeResource extends BaseResource
{
    @GET
    @Path("/{name}")
    public LdapUserPrototypeDto getLdapUserPrototype(@PathParam("name") String name)
    {
        return convertToDto(findPrototype(name));
    }

    @GET
    public QueryResult<LdapUserPrototypeDto> getLdapUserPrototypes(Query query)
    {
        // Every prototype is converted before filtering, so the query sees only the fields that
        // convertToDto fills.
        return Query.executeQuery(query, getAllPrototypes());
    }

    @POST
    public LdapUserPrototypeDto createLdapUserPrototype(LdapUserPrototypeDto ldapUserPrototypeDto)
    {
        // Validation trims the name and rejects a null body, a blank name or a name already taken,
        // before anything is added.
        String name = validateName(ldapUserPrototypeDto);
        BUserPrototype prototype = new BUserPrototype();
        // The prototype is added under the escaped name, and only the name is taken from the DTO
        // here.
        getUserService().getPrototypes().add(SlotPath.escape(name), prototype);
        return convertToDto(prototype);
    }

    /**
     * A name in the update renames the prototype.
     */
    @PUT
    @Path("/{name}")
    public LdapUserPrototypeDto updateLdapUserPrototype(@PathParam("name") String name, LdapUserPrototypeDto ldapUserPrototypeDto)
    {
        if (ldapUserPrototypeDto == null)
        {
            throw new InvalidParameterException(MessageKeys.LDAP_USER_PROTOTYPE_NULL_DEFINITION);
        }
        BUserPrototype prototype = findPrototype(name);
        // The new name is trimmed before it is compared, so ' Admins ' against the path name
        // 'Admins' counts as unchanged.
        String newName = ldapUserPrototypeDto.getPrototypeName() == null ? null : ldapUserPrototypeDto.getPrototypeName().trim();
        // A missing, blank or unchanged name leaves the prototype as it is; findPrototype has
        // already run, so an unknown path name still gives not-found.
        if (StringUtils.isNullOrBlank(newName) || newName.equals(name))
        {
            return convertToDto(prototype);
        }
        // This check runs only after the unchanged case is ruled out, since the current name would
        // otherwise count as taken.
        validateName(ldapUserPrototypeDto);
        // The old slot is removed first, and a copy from newCopy is added under the new escaped
        // name; the answer describes the copy.
        getUserService().getPrototypes().remove(prototype.getName());
        BUserPrototype renamed = (BUserPrototype) prototype.newCopy();
        getUserService().getPrototypes().add(SlotPath.escape(newName), renamed);
        return convertToDto(renamed);
    }

    @DELETE
    @Path("/{name}")
    public void deleteLdapUserPrototype(@PathParam("name") String name)
    {
        // findPrototype throws for an unknown name, so deleting a missing prototype fails rather
        // than doing nothing.
        getUserService().getPrototypes().remove(findPrototype(name).getName());
    }

    @DELETE
    public BatchResultDto deleteLdapUserPrototypes(Query query)
    {
        // The prototypes to delete are picked by the same in-memory query as the list method.
        List<LdapUserPrototypeDto> matched = Query.executeQuery(query, getAllPrototypes()).getResults();
        BatchResultDto batchResultDto = new BatchResultDto();
        batchResultDto.setNumberMatched(matched.size());
        for (LdapUserPrototypeDto ldapUserPrototypeDto : matched)
        {
            // The DTO holds the unescaped name, so it is escaped again to reach the slot; each
            // match counts as processed once its remove returns.
            getUserService().getPrototypes().remove(SlotPath.escape(ldapUserPrototypeDto.getPrototypeName()));
            batchResultDto.setNumberProcessed(batchResultDto.getNumberProcessed() + 1);
        }
        return batchResultDto;
    }

    private static BUserService getUserService()
    {
        return (BUserService) Sys.getService(BUserService.TYPE);
    }

    private static BUserPrototype findPrototype(String name)
    {
        // A null name skips the lookup and ends in the same not-found error as an unknown one.
        BUserPrototype prototype = name == null ? null : getUserService().getPrototype(SlotPath.escape(name));
        if (prototype == null)
        {
            throw new EntityNotFoundException("An LDAP user prototype with the name '" + name + "' was not found.");
        }
        return prototype;
    }

    /**
     * @return the new prototype's name, which no other prototype has
     */
    private static String validateName(LdapUserPrototypeDto ldapUserPrototypeDto)
    {
        if (ldapUserPrototypeDto == null)
        {
            throw new InvalidParameterException(MessageKeys.LDAP_USER_PROTOTYPE_NULL_DEFINITION);
        }
        if (StringUtils.isNullOrBlank(ldapUserPrototypeDto.getPrototypeName()))
        {
            throw new InvalidParameterException(MessageKeys.LDAP_USER_PROTOTYPE_MISSING_NAME);
        }
        // The name is trimmed before the clash check, so ' Admins' clashes with an existing
        // 'Admins'.
        String name = ldapUserPrototypeDto.getPrototypeName().trim();
        if (getUserService().getPrototype(SlotPath.escape(name)) != null)
        {
            throw new InvalidParameterException(MessageKeys.LDAP_USER_PROTOTYPE_ALREADY_EXISTS, name);
        }
        return name;
    }

    private static List<LdapUserPrototypeDto> getAllPrototypes()
    {
        List<LdapUserPrototypeDto> prototypes = new ArrayList<>();
        for (BUserPrototype prototype : getUserService().getUserPrototypes())
        {
            prototypes.add(convertToDto(prototype));
        }
        return prototypes;
    }

    private static LdapUserPrototypeDto convertToDto(BUserPrototype prototype)
    {
        LdapUserPrototypeDto ldapUserPrototypeDto = new LdapUserPrototypeDto();
        // The unescaped name serves as both id and prototype name, so the id used in paths is the
        // name itself.
        String name = SlotPath.unescape(prototype.getName());
        ldapUserPrototypeDto.setId(name);
        ldapUserPrototypeDto.setPrototypeName(name);
        return ldapUserPrototypeDto;
    }
}
