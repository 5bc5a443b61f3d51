package com.fendenex.environet.evo.facilities.jaxrs;

import com.fendenex.environet.evo.jaxrs.EntityNotFoundException;
import com.fendenex.environet.evo.jaxrs.InvalidParameterException;
import com.fendenex.environet.evo.jaxrs.RestLinkBuilder;
import com.fendenex.environet.evo.jaxrs.dto.BatchResultDto;
import com.fendenex.environet.evo.jaxrs.dto.LinkDto;
import com.fendenex.environet.evo.locale.svc.MessageKeys;
import com.fendenex.environet.evo.query.Query;
import com.fendenex.environet.evo.query.QueryBuilder;
import com.fendenex.environet.evo.query.QueryResult;
import com.fendenex.environet.evo.system.jaxrs.dto.UserDto;
import com.fendenex.environet.evo.user.svc.UserService;

import java.net.URI;

import javax.servlet.ServletContext;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

import org.springframework.stereotype.Controller;

/**
 * REST endpoint for managing user entities.
 */
@Controller
@Path("/{v: v\\d+}/users")
public class UserResource
{

    /**
     * Set once through the constructor.
     */
    private final UserService userService;
    /**
     * Users are addressed by user name, not by ID. This must name the getUser method.
     */
    private final RestLinkBuilder restLinkBuilder = new RestLinkBuilder(getClass(), "getUser");

    /**
     * Injected by JAX-RS into the field, not through the constructor. It is handed to the service
     * for updates and deletes.
     */
    @Context
    ServletContext servletContext;

    /**
     * Constructor
     *
     * @param userService
     */
    public UserResource(UserService userService)
    {
        this.userService = userService;
    }

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public QueryResult<UserDto> getUsers(@Context UriInfo uriInfo)
    {
        // Filters, paging and sorting are taken from the query string.
        Query query = QueryBuilder.buildFromRequestParameters(QueryBuilder.toSingleValueMap(uriInfo.getQueryParameters()));

        QueryResult<UserDto> userResult = userService.getUsers(query);

        for (UserDto userDto : userResult.getResults())
        {
            // Self links use the user name, matching the {user-name} path of getUser.
            userDto.addLink(restLinkBuilder.getLink(uriInfo, userDto.getUserName()));
        }
        return userResult;
    }

    @Path("/{user-name}")
    @GET
    @Produces(value = { MediaType.APPLICATION_JSON })
    public UserDto getUser(@PathParam("user-name") String userName,
            @Context UriInfo uriInfo)
    {
        // A null result is reported as not found.
        UserDto userDto = userService.getUser(userName);

        if (userDto == null)
        {
            throw new EntityNotFoundException("A user with the user name '" + userName + "' was not found.");
        }

        userDto.addLink(restLinkBuilder.getLink(uriInfo, userDto.getUserName()));

        return userDto;
    }

    /**
     * Create a new user.
     * 
     * @param userDto
     *        The definition of the user to create.
     * @param uriInfo
     *        injected URI metadata
     * @return The created user.
     */
    @POST
    @Consumes(value = { "application/json" })
    @Produces(value = { "application/json" })
    public Response createUser(UserDto userDto, @Context UriInfo uriInfo)
    {
        // A missing body arrives as null and is rejected before the service is called.
        if (userDto == null)
        {
            throw new InvalidParameterException(MessageKeys.USER_NULL_DEFINITION);
        }

        UserDto createdUserDto = userService.createUser(userDto);
        LinkDto selfLinkDto = restLinkBuilder.getLink(uriInfo, createdUserDto.getUserName());
        createdUserDto.addLink(selfLinkDto);

        // Responds 201 Created. The body is the DTO returned by the service.
        return Response.created(URI.create(selfLinkDto.getHref())).entity(createdUserDto).build();
    }

    /**
     * Update an existing user.
     * 
     * @param userName
     *        The user name of the user to update.
     * @param userDtoDef
     *        The new definition of the user.
     * @param uriInfo
     *        injected URI metadata
     * @return The updated user.
     */
    @PUT
    @Path("/{user-name}")
    @Consumes(value = { "application/json" })
    @Produces(value = { "application/json" })
    public UserDto updateUser(@PathParam("user-name") String userName,
            UserDto userDtoDef,
            @Context UriInfo uriInfo)
    {
        // No match is checked between the path name and the body. Both are passed to the service.
        if (userDtoDef == null)
        {
            throw new InvalidParameterException(MessageKeys.USER_NULL_DEFINITION);
        }

        // Self links are built from the user name returned by the service.
        UserDto userDto = userService.updateUser(userName, userDtoDef, servletContext);

        userDto.addLink(restLinkBuilder.getLink(uriInfo, userDto.getUserName()));

        return userDto;
    }

    /**
     * Updates existing users.
     * 
     * @param userDto
     *        A template containing properties that should apply to all users matching the given query
     * @param uriInfo
     *        injected URI metadata
     * @return the result of the operation in a Batch DTO.
     */
    @PUT
    @Produces(MediaType.APPLICATION_JSON)
    public BatchResultDto updateUsers(UserDto userDto, @Context UriInfo uriInfo)
    {
        // A null template is rejected before any user is touched.
        if (userDto == null)
        {
            throw new InvalidParameterException(MessageKeys.USER_NULL_DEFINITION);
        }

        // Built without paging, so the template applies to every matching user.
        Query query = QueryBuilder.buildFromRequestParametersNoPaging(QueryBuilder.toSingleValueMap(uriInfo.getQueryParameters()));

        return userService.updateUsers(userDto, query, servletContext);
    }

    /**
     * Delete a collection of users.
     * 
     * @param uriInfo
     * @return the result of the operation.
     */
    @DELETE
    @Produces(MediaType.APPLICATION_JSON)
    public BatchResultDto deleteUsers(@Context UriInfo uriInfo)
    {

        // Unpaged, so every user matching the filters is deleted.
        Query query = QueryBuilder.buildFromRequestParametersNoPaging(QueryBuilder.toSingleValueMap(uriInfo.getQueryParameters()));

        return userService.deleteUsers(query, servletContext);
    }

    /**
     * Delete a single user.
     * 
     * @param userName
     *        The ID of the entity to delete.
     */
    @DELETE
    @Path("/{user-name}")
    public void deleteUser(@PathParam("user-name") String userName)
    {
        // No existence check here. An unknown user name is handled by the service.
        userService.deleteUser(userName, servletContext);
    }
}
