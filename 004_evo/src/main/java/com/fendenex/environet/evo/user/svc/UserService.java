/*
 * Wraps NiagaraUserDao for user lookup and changes, and tracks logged-in web sessions in a
 * concurrent map keyed by session id so that user changes reach live sessions. Updates replace the
 * user record inside matching sessions' principals, and deletions invalidate the deleted users'
 * sessions. The principal lives in each session under an attribute named after the UserPrincipal
 * class. Sessions enter the map only through addSessionToMap and leave it through
 * removeSessionFromMap or invalidate. The permission helpers read a UserDto's permission and
 * tenant id, and treat a null user as matching nothing.
 */
package com.fendenex.environet.evo.user.svc;

import com.fendenex.common.UserPermission;
import com.fendenex.environet.evo.EvoLogger;
import com.fendenex.environet.evo.data.NiagaraClient;
import com.fendenex.environet.evo.jaxrs.dto.BatchResultDto;
import com.fendenex.environet.evo.locale.svc.MessageKeys;
import com.fendenex.environet.evo.query.Query;
import com.fendenex.environet.evo.query.QueryResult;
import com.fendenex.environet.evo.security.UserPrincipal;
import com.fendenex.environet.evo.system.jaxrs.dto.UserDto;
import com.fendenex.environet.evo.user.data.NiagaraUserDao;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.springframework.stereotype.Service;

/**
 * The station's users, and the web sessions they are logged in with. A session holds its user's
 * principal from login until logout, timeout or invalidation.
 */
@Service
public class UserService {

    /**
     * The fully qualified class name of UserPrincipal; the code that stores the principal and the
     * code that reads it both use this key.
     */
    private static final String USER_PRINCIPAL_ATTRIBUTE = UserPrincipal.class.getName();

    /**
     * Session timeout, as in web.xml.
     */
    private static final int MAX_INACTIVE_INTERVAL_SECONDS = 30 * 60;

    private final NiagaraUserDao niagaraUserDao;

    private final NiagaraClient niagaraClient;

    /**
     * The sessions of logged-in users, by session id.
     */
    private final Map<String, HttpSession> sessionMap = new ConcurrentHashMap<>();

    public UserService(NiagaraUserDao niagaraUserDao, NiagaraClient niagaraClient) {
        this.niagaraUserDao = niagaraUserDao;
        this.niagaraClient = niagaraClient;
    }

    public UserDto getUser(String userName) {
        return niagaraUserDao.getUser(userName);
    }

    public QueryResult<UserDto> getUsers(Query query) {
        return niagaraUserDao.getUsers(query);
    }

    public UserDto createUser(UserDto userDto) {
        return niagaraUserDao.createUser(userDto);
    }

    /**
     * The user's sessions go on with the updated user.
     */
    public UserDto updateUser(String userName, UserDto userDto, ServletContext servletContext) {
        UserDto updatedUserDto = niagaraUserDao.updateUser(userName, userDto);
        // The loop runs over a snapshot of the values, and a session matches only when its
        // principal's name equals userName exactly, case included.
        for (HttpSession session : new ArrayList<>(sessionMap.values())) {
            UserPrincipal userPrincipal = getUserPrincipalFromSession(session);
            if (userPrincipal != null && userPrincipal.getName().equals(userName)) {
                // The principal is the same object held in the session, so setting its user record
                // updates the session without another setAttribute.
                userPrincipal.setNiagaraUser(updatedUserDto);
            }
        }
        return updatedUserDto;
    }

    public BatchResultDto updateUsers(UserDto userDto, Query query, ServletContext servletContext) {
        BatchResultDto batchResultDto = new BatchResultDto();
        QueryResult<UserDto> users = getUsers(query);
        // numberMatched counts every result of the query. A user whose update throws is recorded
        // and the loop goes on, so 5 matches with one failure give 4 processed and one error
        // message. Every match receives the same userDto.
        batchResultDto.setNumberMatched(users.getResults().size());
        for (UserDto user : users.getResults()) {
            try {
                updateUser(user.getUserName(), userDto, servletContext);
                batchResultDto.setNumberProcessed(batchResultDto.getNumberProcessed() + 1);
            } catch (RuntimeException e) {
                batchResultDto.addErrorMessage(user.getId(), user.getUserName(), e.getLocalizedMessage());
            }
        }
        return batchResultDto;
    }

    /**
     * A deleted user's sessions end.
     */
    public void deleteUser(String userName, ServletContext servletContext) {
        // Sessions are invalidated only after the station delete returns; if the delete throws,
        // they stay valid.
        niagaraUserDao.deleteUser(userName);
        invalidateUserSessions(userName);
    }

    public BatchResultDto deleteUsers(Query query, ServletContext servletContext) {
        // The users are read before the batch delete, because afterwards the query could no longer
        // find them. Sessions are then ended for every matched user, whatever the batch result
        // says.
        QueryResult<UserDto> users = getUsers(query);
        BatchResultDto batchResultDto = niagaraUserDao.deleteUsers(query);
        for (UserDto user : users.getResults()) {
            invalidateUserSessions(user.getUserName());
        }
        return batchResultDto;
    }

    public int getMaxInactiveIntervalSeconds(UserDto userDto) {
        return MAX_INACTIVE_INTERVAL_SECONDS;
    }

    public MessageKeys getPermissionDeniedMessageKey(UserDto userDto) {
        return isTenant(userDto) ? MessageKeys.USER_TENANT_NOT_PERMITTED : MessageKeys.USER_PERMISSION_DENIED;
    }

    public boolean isReadWrite(UserDto userDto) {
        return userDto != null && userDto.getUserPermission() == UserPermission.READ_WRITE;
    }

    public boolean isReadAck(UserDto userDto) {
        return userDto != null && userDto.getUserPermission() == UserPermission.READ_ACK;
    }

    /**
     * Users of a tenant may use the tenant's own views only, not this application.
     */
    public boolean isTenant(UserDto userDto) {
        // An empty tenant id counts as no tenant.
        return userDto != null && userDto.getTenantId() != null && !userDto.getTenantId().isEmpty();
    }

    public UserPrincipal getUserPrincipalFromSession(HttpSession session) {
        return session == null ? null : (UserPrincipal) session.getAttribute(USER_PRINCIPAL_ATTRIBUTE);
    }

    public void addSessionToMap(HttpSession session) {
        sessionMap.put(session.getId(), session);
    }

    public void removeSessionFromMap(HttpSession session) {
        sessionMap.remove(session.getId());
    }

    /**
     * Keeps the logged-in user's principal in the session.
     */
    public void updateUserSessionData(HttpServletRequest request) {
        // getSession() creates a session if there is none. getUserPrincipalFromSession casts this
        // attribute back, so the container's principal must be a UserPrincipal.
        request.getSession().setAttribute(USER_PRINCIPAL_ATTRIBUTE, request.getUserPrincipal());
    }

    /**
     * Ends the request's login, its station session and its web session, if it has them.
     */
    public void logoutUser(HttpServletRequest request) {
        // getSession(false) avoids creating a session just to log out; with no session, the
        // principal is null and only the container logout runs.
        HttpSession session = request.getSession(false);
        UserPrincipal userPrincipal = getUserPrincipalFromSession(session);
        if (userPrincipal != null) {
            try {
                // The station logout runs first, while the principal is still at hand, and its
                // failure is only logged, so the container logout and session invalidation still
                // happen.
                niagaraClient.logoutNiagara(userPrincipal.getNiagaraSessionId());
            } catch (IOException e) {
                EvoLogger.warning("Logout from the station failed.", e);
            }
        }
        try {
            request.logout();
        } catch (ServletException e) {
            EvoLogger.warning("Logout failed.", e);
        }
        if (session != null) {
            // The session is not removed from sessionMap here.
            session.invalidate();
        }
    }

    public void invalidateAllUserSessions(ServletContext servletContext) {
        // The loop runs over a copy because invalidate removes entries from the map during it.
        for (HttpSession session : new ArrayList<>(sessionMap.values())) {
            invalidate(session);
        }
    }

    private void invalidateUserSessions(String userName) {
        for (HttpSession session : new ArrayList<>(sessionMap.values())) {
            UserPrincipal userPrincipal = getUserPrincipalFromSession(session);
            if (userPrincipal != null && userPrincipal.getName().equals(userName)) {
                invalidate(session);
            }
        }
    }

    private void invalidate(HttpSession session) {
        // The map entry is removed before invalidating, so it is gone even when the session was
        // already invalid; the IllegalStateException is swallowed, which makes repeated
        // invalidation harmless.
        sessionMap.remove(session.getId());
        try {
            session.invalidate();
        } catch (IllegalStateException e) {
            // already invalidated
        }
    }
}
