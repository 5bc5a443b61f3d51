/*
 * Sends every request to the station over java.net.http and turns the answers into results or
 * exceptions. sendRequest marshals a NiagaraRequestDto to XML with JaxbXml and posts it to the
 * retrieve or update server, chosen by the HTTP method, with the current user's session id in a
 * header. It then unmarshals the NiagaraResponseDto and its payload. On HTTP 401 it opens a new
 * session with loginNiagara, stores it in the UserPrincipal and posts once more. Server URLs are
 * read from ConfigurationService on every call, so a changed configuration applies from the next
 * request.
 */
package com.fendenex.environet.evo.data;

import com.fendenex.environet.evo.EvoContext;
import com.fendenex.environet.evo.EvoLogger;
import com.fendenex.environet.evo.admin.jaxrs.dto.ConfigurationDto;
import com.fendenex.environet.evo.admin.svc.ConfigurationService;
import com.fendenex.environet.evo.jaxrs.DataSourceException;
import com.fendenex.environet.evo.jaxrs.EntityNotFoundException;
import com.fendenex.environet.evo.jaxrs.InvalidParameterException;
import com.fendenex.environet.evo.jaxrs.JaxbXml;
import com.fendenex.environet.evo.jaxrs.ResponseExceptionMapper;
import com.fendenex.environet.evo.jaxrs.dto.LinkDto;
import com.fendenex.environet.evo.jaxrs.dto.NiagaraRequestDto;
import com.fendenex.environet.evo.jaxrs.dto.NiagaraResponseDto;
import com.fendenex.environet.evo.security.UserPrincipal;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;

import javax.security.auth.login.LoginException;
import javax.xml.bind.JAXBException;

import org.springframework.stereotype.Service;

/**
 * Client of the station: every request to it goes through here, over HTTP to the station server
 * named in the configuration. A request travels as an XML NiagaraRequestDto and is answered with
 * an XML NiagaraResponseDto; the user's station session goes with it.
 */
@Service
public class NiagaraClient {

    /**
     * These paths are appended to the configured server URL; a configured server S gives
     * S/request.
     */
    public static final String PING_PATH = "/ping";
    public static final String LOGIN_PATH = "/login";
    public static final String LOGOUT_PATH = "/logout";
    public static final String REQUEST_PATH = "/request";
    /**
     * Carries the station session id; an empty value is sent when there is no session.
     */
    public static final String SESSION_HEADER = "X-Station-Session";
    public static final String USER_PARAM = "user";
    public static final String PASSWORD_PARAM = "password";

    /**
     * Bounds login, logout and requests alike, while isRunning takes its timeout from the caller.
     */
    private static final Duration REQUEST_TIMEOUT = Duration.ofMinutes(5);

    private final ConfigurationService configurationService;

    /**
     * One client serves all calls and is shared by all threads that use this service.
     */
    private final HttpClient httpClient = HttpClient.newHttpClient();

    public NiagaraClient(ConfigurationService configurationService) {
        this.configurationService = configurationService;
    }

    /**
     * The station server that answers queries.
     */
    public String getNiagaraServerUrl() {
        return configurationService.getConfiguration().getNiagaraServersRetrieve();
    }

    /**
     * Requests that change the station go to the station server named for updates, queries to the
     * one named for retrieval.
     */
    private String getServerUrl(NiagaraRequestDto niagaraRequestDto) {
        ConfigurationDto configurationDto = configurationService.getConfiguration();
        // Only GET reads. POST, PUT, DELETE and a null method all go to the update server.
        return "GET".equals(niagaraRequestDto.getHttpMethod()) ? configurationDto.getNiagaraServersRetrieve()
                : configurationDto.getNiagaraServersUpdate();
    }

    /**
     * Returns true only for HTTP 200 from the ping path within timeoutMillis. A timeout, an
     * unreachable server, a malformed URL or a timeoutMillis of zero or less all give false
     * instead of throwing, because the request builder rejects non-positive durations with
     * IllegalArgumentException.
     */
    public boolean isRunning(int timeoutMillis) {
        try {
            HttpRequest request = HttpRequest.newBuilder(URI.create(getNiagaraServerUrl() + PING_PATH))
                    .timeout(Duration.ofMillis(timeoutMillis)).GET().build();
            return httpClient.send(request, HttpResponse.BodyHandlers.discarding()).statusCode() == 200;
        } catch (IOException | IllegalArgumentException e) {
            return false;
        } catch (InterruptedException e) {
            // The interrupt flag is set again so the caller still sees the interrupt.
            Thread.currentThread().interrupt();
            return false;
        }
    }

    /**
     * Opens a station session for the user.
     *
     * @return the session id
     * @throws LoginException if the station refuses the user or cannot be reached
     */
    public String loginNiagara(String userName, String password) throws LoginException {
        // Both values are URL-encoded into a form body, so a user "a b&c" is sent as a+b%26c. A
        // null name or password is sent as empty.
        String form = USER_PARAM + "=" + URLEncoder.encode(userName == null ? "" : userName, StandardCharsets.UTF_8)
                + "&" + PASSWORD_PARAM + "=" + URLEncoder.encode(password == null ? "" : password, StandardCharsets.UTF_8);
        HttpResponse<String> response;
        try {
            response = httpClient.send(HttpRequest.newBuilder(URI.create(getNiagaraServerUrl() + LOGIN_PATH))
                    .timeout(REQUEST_TIMEOUT)
                    .header("Content-Type", "application/x-www-form-urlencoded")
                    .POST(HttpRequest.BodyPublishers.ofString(form)).build(), HttpResponse.BodyHandlers.ofString());
        } catch (IOException e) {
            throw new LoginException("The station could not be reached: " + e.getMessage());
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new LoginException("Interrupted while logging in to the station.");
        }
        // Any status other than 200 counts as a refusal, and the body is used only after a 200.
        if (response.statusCode() != 200) {
            throw new LoginException("The station refused the login of user '" + userName + "'.");
        }
        // The body is the session id, trimmed of surrounding whitespace such as a trailing
        // newline.
        return response.body().trim();
    }

    /**
     * Ends the session without checking the answer's status. Only a failure to send raises
     * IOException.
     */
    public void logoutNiagara(String sessionId) throws IOException {
        try {
            httpClient.send(HttpRequest.newBuilder(URI.create(getNiagaraServerUrl() + LOGOUT_PATH))
                    .timeout(REQUEST_TIMEOUT)
                    .header(SESSION_HEADER, sessionId == null ? "" : sessionId)
                    .POST(HttpRequest.BodyPublishers.noBody()).build(), HttpResponse.BodyHandlers.discarding());
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException("Interrupted while logging out of the station.", e);
        }
    }

    /**
     * Sends a request to the station in the current user's session and reads the answer.
     *
     * @param responseClass class of the answer's payload; null when the answer is not read
     * @param additionalClasses classes the payload may hold, such as the items of a QueryResult
     * @return the payload, or null when there is none
     * @throws EntityNotFoundException, InvalidParameterException as the station answers 404 or 409;
     *         DataSourceException for any other failure
     */
    @SuppressWarnings("unchecked")
    public <T> T sendRequest(NiagaraRequestDto niagaraRequestDto, Class<?> responseClass, Class<?>... additionalClasses) {
        JaxbXml jaxbXml = JaxbXml.getInstance();
        NiagaraResponseDto niagaraResponseDto;
        try {
            UserPrincipal userPrincipal = EvoContext.getUserPrincipal();
            String url = getServerUrl(niagaraRequestDto) + REQUEST_PATH;
            String body = jaxbXml.marshalData(niagaraRequestDto);
            HttpResponse<String> response = post(url, body, userPrincipal.getNiagaraSessionId());
            // A new login is possible only for a principal with a stored password. Otherwise the
            // 401 stays and becomes a DataSourceException below.
            if (response.statusCode() == 401 && userPrincipal.getPassword() != null) {
                // The station no longer knows the session, as after its restart: the user's own
                // login opens a new one, and the request is sent once more in it.
                try {
                    userPrincipal.setNiagaraSessionId(loginNiagara(userPrincipal.getName(), userPrincipal.getPassword()));
                    // The retry reuses the same marshaled body. If the login fails, only a warning
                    // is logged, and the first 401 goes on to the status check.
                    response = post(url, body, userPrincipal.getNiagaraSessionId());
                } catch (LoginException e) {
                    EvoLogger.warning("A new station session for user '" + userPrincipal.getName() + "' failed: " + e.getMessage());
                }
            }
            // Any HTTP status but 200, a second 401 included, fails before the body is parsed.
            if (response.statusCode() != 200) {
                throw new DataSourceException(String.format("The station answered %s %s with HTTP status %d.",
                        niagaraRequestDto.getHttpMethod(), niagaraRequestDto.getPath(), response.statusCode()));
            }
            niagaraResponseDto = jaxbXml.unmarshalData(response.body(), NiagaraResponseDto.class);
        } catch (JAXBException | IOException e) {
            throw new DataSourceException(String.format("Request %s %s to the station failed.",
                    niagaraRequestDto.getHttpMethod(), niagaraRequestDto.getPath()), e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new DataSourceException("Interrupted while waiting for the station.", e);
        }

        // A missing status counts as 500, so an answer without one is handled as a failure.
        int status = niagaraResponseDto.getStatus() == null ? 500 : niagaraResponseDto.getStatus();
        if (status >= 300) {
            String message = niagaraResponseDto.getPayload();
            // The localized payload is preferred for the user-facing message, and the plain
            // payload stands in when it is missing.
            String localizedMessage = niagaraResponseDto.getLocalizedPayload() == null ? message
                    : niagaraResponseDto.getLocalizedPayload();
            // ResponseExceptionMapper picks the exception class. Only InvalidParameterException
            // and EntityNotFoundException are thrown as such; any other class becomes a
            // DataSourceException that carries the status.
            Class<? extends RuntimeException> exceptionClass = ResponseExceptionMapper.getExceptionClass(status);
            if (InvalidParameterException.class.equals(exceptionClass)) {
                throw new InvalidParameterException(message, localizedMessage);
            }
            if (EntityNotFoundException.class.equals(exceptionClass)) {
                throw new EntityNotFoundException(message);
            }
            throw new DataSourceException(String.format("The station could not do %s %s (status %d): %s",
                    niagaraRequestDto.getHttpMethod(), niagaraRequestDto.getPath(), status, message));
        }

        String payload = niagaraResponseDto.getPayload();
        // A caller that passes no class, as the deletes do, gets null. So does any successful
        // answer without a payload.
        if (responseClass == null || payload == null || payload.isEmpty()) {
            return null;
        }
        try {
            // additionalClasses let JAXB bind the items inside a generic wrapper such as
            // QueryResult. The cast to T is unchecked, so a wrong responseClass shows up as a
            // ClassCastException in the caller.
            return (T) jaxbXml.unmarshalData(payload, responseClass, additionalClasses);
        } catch (JAXBException e) {
            throw new DataSourceException("The station's answer to " + niagaraRequestDto.getPath() + " could not be read.", e);
        }
    }

    /**
     * Every station request goes as a POST with an XML body. The request's own method stays in the
     * NiagaraRequestDto that forms that body.
     */
    private HttpResponse<String> post(String url, String body, String sessionId) throws IOException, InterruptedException {
        HttpRequest request = HttpRequest.newBuilder(URI.create(url))
                .timeout(REQUEST_TIMEOUT)
                .header("Content-Type", "application/xml")
                .header(SESSION_HEADER, sessionId == null ? "" : sessionId)
                .POST(HttpRequest.BodyPublishers.ofString(body, StandardCharsets.UTF_8))
                .build();
        return httpClient.send(request, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
    }

    /**
     * Station links are relative to the station server; this makes them absolute.
     */
    public void addNiagaraServerToExternalLinks(List<LinkDto> links) {
        if (links != null) {
            String serverUrl = getNiagaraServerUrl();
            for (LinkDto link : links) {
                // Only hrefs starting with "/" change: "/a" becomes the retrieve server URL
                // followed by "/a". Absolute and null hrefs are left as they are.
                if (link.getHref() != null && link.getHref().startsWith("/")) {
                    link.setHref(serverUrl + link.getHref());
                }
            }
        }
    }
}
