/*
 * Exposes the station's user service under /users, offering get one, query all, create, update by
 * name, delete one, and delete every user a query matches. Each handler looks the service up
 * afresh through Sys. Every user leaves through convertToDto, which never copies the password, so
 * reads cannot return it while writes may set it through copyToUser.
 */
package com.fendenex.environet.niagara.user.jaxrs;

import com.fendenex.common.UserPermission;
import com.fendenex.common.util.CommonUtils;
import com.fendenex.common.util.StringUtils;
import com.fendenex.environet.evo.jaxrs.EntityNotFoundException;
import com.fendenex.environet.evo.jaxrs.InvalidParameterException;
import com.fendenex.environet.evo.jaxrs.dto.BatchResultDto;
import com.fendenex.environet.evo.locale.svc.MessageKeys;
import com.fendenex.environet.evo.query.Query;
import com.fendenex.environet.evo.query.QueryResult;
import com.fendenex.environet.evo.system.jaxrs.dto.UserDto;
import com.fendenex.environet.niagara.jaxrs.BaseResource;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.baja.sys.BAbsTime;
import javax.baja.sys.Sys;
import javax.baja.user.BUser;
import javax.baja.user.BUserService;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;

/**
 * The station's users, kept by its user service. Passwords go in, never out.
 */
@Path("/users")
public class UserResource extends BaseResource
{
    @GET
    @Path("/{name}")
    public UserDto getUser(@PathParam("name") String name)
    {
        // findUser throws EntityNotFoundException for an unknown name, which the router turns into
        // the mapped status.
        return convertToDto(findUser(name));
    }

    @GET
    public QueryResult<UserDto> getUsers(Query query)
    {
        // Every user is converted first, then the query filters them in memory over the whole
        // list.
        return Query.executeQuery(query, getAllUsers());
    }

    @POST
    public UserDto createUser(UserDto userDto)
    {
        validate(userDto);
        // A duplicate name is rejected before any BUser is built, so nothing is added.
        if (getUserService().getUser(userDto.getUserName()) != null)
        {
            throw new InvalidParameterException(MessageKeys.USER_ALREADY_EXISTS, userDto.getUserName());
        }
        BUser user = new BUser();
        copyToUser(userDto, user);
        // The DTO's userName is the name the user is added under, and it is what findUser and
        // deleteUser later look up.
        getUserService().add(userDto.getUserName(), user);
        return convertToDto(user);
    }

    @PUT
    @Path("/{name}")
    public UserDto updateUser(@PathParam("name") String name, UserDto userDto)
    {
        // The name comes only from the path; copyToUser never touches the name, so a userName in
        // the body cannot rename the user.
        if (userDto == null)
        {
            throw new InvalidParameterException(MessageKeys.USER_NULL_DEFINITION);
        }
        BUser user = findUser(name);
        copyToUser(userDto, user);
        return convertToDto(user);
    }

    @DELETE
    @Path("/{name}")
    public void deleteUser(@PathParam("name") String name)
    {
        // Called only for its exception, so an unknown name gives not-found instead of a silent
        // remove.
        findUser(name);
        getUserService().remove(name);
    }

    @DELETE
    public BatchResultDto deleteUsers(Query query)
    {
        List<UserDto> matched = Query.executeQuery(query, getAllUsers()).getResults();
        BatchResultDto batchResultDto = new BatchResultDto();
        batchResultDto.setNumberMatched(matched.size());
        for (UserDto userDto : matched)
        {
            getUserService().remove(userDto.getUserName());
            // Counted after each remove, so numberProcessed equals numberMatched when every remove
            // succeeds. A remove that throws aborts the request as a 500 with no batch result.
            batchResultDto.setNumberProcessed(batchResultDto.getNumberProcessed() + 1);
        }
        return batchResultDto;
    }

    private static BUserService getUserService()
    {
        return (BUserService) Sys.getService(BUserService.TYPE);
    }

    private static BUser findUser(String name)
    {
        BUser user = getUserService().getUser(name);
        if (user == null)
        {
            throw new EntityNotFoundException("A user with the name '" + name + "' was not found.");
        }
        return user;
    }

    private static List<UserDto> getAllUsers()
    {
        List<UserDto> users = new ArrayList<>();
        for (BUser user : getUserService().getUsers())
        {
            users.add(convertToDto(user));
        }
        return users;
    }

    private static void validate(UserDto userDto)
    {
        if (userDto == null)
        {
            throw new InvalidParameterException(MessageKeys.USER_NULL_DEFINITION);
        }
        // Creation needs a non-blank name because it becomes the user's key; the other fields may
        // all be null.
        if (StringUtils.isNullOrBlank(userDto.getUserName()))
        {
            throw new InvalidParameterException(MessageKeys.USER_MISSING_NAME);
        }
    }

    /**
     * Fields left null in the DTO stay as they are.
     */
    private static void copyToUser(UserDto userDto, BUser user)
    {
        // Null means unchanged, so a password can be replaced but never cleared through this
        // method.
        if (userDto.getPassword() != null)
        {
            user.setPassword(userDto.getPassword());
        }
        if (userDto.getUserPermission() != null)
        {
            // Stored as the enum constant's name, which convertToDto maps back with enumLookup.
            user.setPermissions(userDto.getUserPermission().name());
        }
        if (userDto.getTenantId() != null)
        {
            user.setTenantId(userDto.getTenantId());
        }
        if (userDto.getExpiration() != null)
        {
            // Converts the Date's epoch milliseconds into the station's BAbsTime.
            user.setExpiration(BAbsTime.make(userDto.getExpiration().getTime()));
        }
    }

    private static UserDto convertToDto(BUser user)
    {
        UserDto userDto = new UserDto();
        userDto.setId(user.getName());
        userDto.setUserName(user.getName());
        userDto.setUserPermission(CommonUtils.enumLookup(user.getPermissions(), UserPermission.class));
        // An empty tenant id is reported as null, matching copyToUser, which treats null as not
        // set.
        userDto.setTenantId(user.getTenantId().isEmpty() ? null : user.getTenantId());
        // BAbsTime.NULL stands for no expiration, in which case the DTO's expiration stays null.
        if (!user.getExpiration().equals(BAbsTime.NULL))
        {
            userDto.setExpiration(new Date(user.getExpiration().getMillis()));
        }
        return userDto;
    }
}
