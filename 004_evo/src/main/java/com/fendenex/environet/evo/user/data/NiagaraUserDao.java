package com.fendenex.environet.evo.user.data;

import com.fendenex.common.UserPermission;
import com.fendenex.environet.evo.data.NiagaraClient;
import com.fendenex.environet.evo.jaxrs.DataSourceException;
import com.fendenex.environet.evo.jaxrs.NiagaraRequestBuilder;
import com.fendenex.environet.evo.jaxrs.dto.BatchResultDto;
import com.fendenex.environet.evo.jaxrs.dto.NiagaraRequestDto;
import com.fendenex.environet.evo.query.Query;
import com.fendenex.environet.evo.query.QueryResult;
import com.fendenex.environet.evo.system.jaxrs.dto.UserDto;

import javax.xml.bind.JAXBException;

import org.springframework.stereotype.Repository;

/**
 * System user DAO that uses Niagara as its data source.
 *
 */
@Repository
public class NiagaraUserDao {
    private final NiagaraClient niagaraClient;

    /**
     * Returns object for the user with the given username.
     *
     * @param  username String username
     * @return          UserDto
     */
    public UserDto getUser(String username) {
        // The username is inserted as a path segment exactly as given.
        NiagaraRequestDto niagaraRequestDto = NiagaraRequestBuilder.get("/users/" + username).build();

        UserDto userDto = niagaraClient.sendRequest(niagaraRequestDto, UserDto.class);

        // A null result is returned unchanged, and no links are added.
        if (userDto != null) {
            // Add the Niagara server to the user's external links
            niagaraClient.addNiagaraServerToExternalLinks(userDto.getLinks());
        }

        return userDto;
    }

    /**
     * Returns the set of objects that match the given query.
     *
     * @param  query Query
     * @return       QueryResult
     */
    public QueryResult<UserDto> getUsers(Query query) {
        NiagaraRequestDto niagaraRequestDto = NiagaraRequestBuilder.get("/users")
                .withQuery(query)
                .build();

        // The raw QueryResult class and the UserDto element type are both passed so the results
        // can be read as users.
        QueryResult<UserDto> queryResult = niagaraClient.sendRequest(niagaraRequestDto, QueryResult.class, UserDto.class);

        // Add the Niagara server to each user's external links
        for (UserDto userDto : queryResult.getResults()) {
            // Every user in the result gets the Niagara server link, just as getUser does.
            niagaraClient.addNiagaraServerToExternalLinks(userDto.getLinks());
        }

        return queryResult;
    }

    /**
     * Creates a new user with the given user definition and returns the resulting user.
     *
     * @param  userDto UserDto to create
     * @return         UserDto containing new user info
     */
    public UserDto createUser(UserDto userDto) {
        NiagaraRequestDto niagaraRequestDto;
        try {
            niagaraRequestDto = NiagaraRequestBuilder.post("/users")
                    .entity(userDto)
                    .build();
        } catch (JAXBException e) {
            // A marshaling failure while building the body is wrapped as a DataSourceException,
            // and no request is sent.
            throw new DataSourceException("Error marshaling user", e);
        }

        // Unlike the get methods, no Niagara server link is added to the returned user.
        return niagaraClient.sendRequest(niagaraRequestDto, UserDto.class);
    }

    /**
     * Updates an existing user with the given user definition and returns the resulting user.
     *
     * @param  username String username
     * @param  userDto UserDto to update
     * @return         UserDto containing updated user info
     */
    public UserDto updateUser(String username, UserDto userDto) {
        NiagaraRequestDto niagaraRequestDto;
        try {
            niagaraRequestDto = NiagaraRequestBuilder.put("/users/" + username)
                    .entity(userDto)
                    .build();
        } catch (JAXBException e) {
            // A marshaling failure is wrapped the same way as in createUser, and no request is
            // sent.
            throw new DataSourceException("Error marshaling user", e);
        }

        return niagaraClient.sendRequest(niagaraRequestDto, UserDto.class);
    }

    /**
     * Deletes an existing user with the given username.
     *
     * @param  username String username
     */
    public void deleteUser(String username) {
        NiagaraRequestDto niagaraRequestDto = NiagaraRequestBuilder.delete("/users/" + username).build();
        // A null response type is passed, and nothing is returned to the caller.
        niagaraClient.sendRequest(niagaraRequestDto, null);
    }

    /**
     * Delete multiple users matching a query
     *
     * @param query Query to be used to select for deletion
     * @return BatchResultDto summarizing error/success
     */
    public BatchResultDto deleteUsers(Query query) {
        NiagaraRequestDto niagaraRequestDto = NiagaraRequestBuilder.delete("/users")
                .withQuery(query)
                .build();
        // The result is read as a BatchResultDto, with UserDto and UserPermission passed as
        // further types to the client.
        return niagaraClient.sendRequest(niagaraRequestDto, BatchResultDto.class, UserDto.class, UserPermission.class);
    }

    public NiagaraUserDao(NiagaraClient niagaraClient) {
        this.niagaraClient = niagaraClient;
    }
}
