/*
 * JAAS login module that authenticates users against Niagara through NiagaraClient and then gives
 * the Subject a user principal and role principals. The container calls initialize, then login,
 * then commit. Login collects the name and password through the callback handler and opens a
 * Niagara session. Commit rejects tenant users, publishes the principal to EvoContext and adds the
 * principals to the Subject. Logout ends the Niagara session and removes principals. The service
 * beans come from a static Spring context, and loginAsAdmin opens a session with the configured
 * admin credentials without touching the Subject.
 */
package com.fendenex.environet.evo.security;

import com.fendenex.environet.evo.EvoContext;
import com.fendenex.environet.evo.EvoLogger;
import com.fendenex.environet.evo.admin.jaxrs.dto.ConfigurationDto;
import com.fendenex.environet.evo.admin.svc.ConfigurationService;
import com.fendenex.environet.evo.data.NiagaraClient;
import com.fendenex.environet.evo.locale.svc.LocaleService;
import com.fendenex.environet.evo.system.jaxrs.dto.UserDto;
import com.fendenex.environet.evo.user.svc.UserService;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.security.auth.login.LoginException;
import javax.security.auth.spi.LoginModule;

import org.springframework.context.ApplicationContext;

public class EnvironetLoginModule implements LoginModule
{
	/**
	 * Shared by every instance and read in the constructor, so setApplicationContext must run
	 * before the container creates any module; otherwise construction fails with a
	 * NullPointerException.
	 */
	private static ApplicationContext applicationContext;

	// context
	private final ConfigurationService configurationService;
	private final NiagaraClient niagaraClient;
	private final UserService userService;

	public static final String SECURITY_ROLE = "EnvironetUser";
	/**
	 * Holds the result of the last loginNiagaraServer call, which is null after a failed attempt.
	 * It is copied into the UserPrincipal and passed to logoutNiagara.
	 */
	private String niagaraSessionId = "";

	// wls security objects
	private Subject subject;
	private CallbackHandler handler;

	private UserPrincipal userPrincipal;
	private RolePrincipal rolePrincipal;
	private String username;
	private String password;
	private List<String> userGroups;

	private static final String USERNAME_FORM_ID = "username";
	private static final String PASSWORD_FORM_ID = "password";

	/**
	 * Constructor.
	 */
	public EnvironetLoginModule()
	{
		configurationService = applicationContext.getBean(ConfigurationService.class);
		userService = applicationContext.getBean(UserService.class);
		niagaraClient = applicationContext.getBean(NiagaraClient.class);
	}

	/* (non-Javadoc)
	 * @see javax.security.auth.spi.LoginModule#abort()
	 */
	@Override
	public boolean abort()
	{
		// Returns false and clears none of the fields or principals set by login or commit.
		return false;
	}

	/* (non-Javadoc)
	 * @see javax.security.auth.spi.LoginModule#commit()
	 */
	@Override
	public boolean commit() throws LoginException
	{
		// Requires a prior login, which creates userGroups as an empty list. After this add the
		// list holds at least SECURITY_ROLE, so the loop below always adds that role.
		userGroups.add(SECURITY_ROLE);

		// Add user principal to subject.
		userPrincipal = new UserPrincipal(username, password);
		userPrincipal.setNiagaraSessionId(niagaraSessionId);
		EvoContext.setUserPrincipal(userPrincipal);

		// Ensure request is not a request from a tenant.  Tenant users not allowed to access API
		UserDto userDto = userService.getUser(username);
		// A tenant is rejected here, after EvoContext already holds the principal but before
		// anything is added to the Subject.
		if (userService.isTenant(userDto))
		{
			EvoLogger.warning("Tenant users do not have permission to login to Evo.");
			String errorMessage = LocaleService.formatMessage(userService.getPermissionDeniedMessageKey(userDto));
			throw new LoginException(errorMessage);
		}
		userPrincipal.setNiagaraUser(userDto);
		subject.getPrincipals().add(userPrincipal);

		// Add role names to subject.
		if (userGroups != null && userGroups.size() > 0)
		{
			for (String groupName : userGroups)
			{
				// Each group gets its own RolePrincipal, but the field keeps only the last one,
				// and that is the one logout removes.
				rolePrincipal = new RolePrincipal(groupName);
				subject.getPrincipals().add(rolePrincipal);
			}
		}

		return true;
	}

	/* (non-Javadoc)
	 * @see javax.security.auth.spi.LoginModule#initialize(javax.security.auth.Subject, javax.security.auth.callback.CallbackHandler, java.util.Map, java.util.Map)
	 */
	@Override
	public void initialize(Subject subject, CallbackHandler callbackHandler, Map<String, ?> sharedState, Map<String, ?> options)
	{
		this.subject = subject;
		handler = callbackHandler;
	}

	/* (non-Javadoc)
	 * @see javax.security.auth.spi.LoginModule#login()
	 */
	@Override
	public boolean login() throws LoginException
	{
		Callback[] callbacks = new Callback[2];
		callbacks[0] = new NameCallback(USERNAME_FORM_ID);
		callbacks[1] = new PasswordCallback(PASSWORD_FORM_ID, true);

		String name;
		String pass;
		boolean isSuccessfulLogin;

		try
		{
			// The handler fills both callbacks. UnsupportedCallbackException gets its own message,
			// and any other exception, including one from Niagara, becomes the
			// communication-failure LoginException.
			handler.handle(callbacks);
			name = ((NameCallback)callbacks[0]).getName();
			pass = String.valueOf(((PasswordCallback)callbacks[1]).getPassword());

			// Log into Niagara servers.
			isSuccessfulLogin = loginNiagaraServer(name, pass);
		}
		catch (UnsupportedCallbackException e)
		{
			throw new LoginException("Login failed due to login callback failure." + e);
		}
		catch (Exception e)
		{
			throw new LoginException("Login failed due to Niagara communication failure." + e);
		}
		// These are stored whenever the Niagara call returns, even when it returns false. Login
		// then returns false, and userGroups starts empty for commit.
		username = name;
		password = pass;
		userGroups = new ArrayList<String>();

		return isSuccessfulLogin;
	}

	/* (non-Javadoc)
	 * @see javax.security.auth.spi.LoginModule#logout()
	 */
	@Override
	public boolean logout()
	{
		try
		{
			logoutNiagara();
		}
		catch (IOException e)
		{
			EvoLogger.warning("Logout from Niagara failed.", e);
		}

		// Principals are removed even when the Niagara logout failed and was only logged.
		subject.getPrincipals().remove(userPrincipal);
		subject.getPrincipals().remove(rolePrincipal);
		return true;
	}

	/**
	 * Validate the user login credentials to Niagara server.
	 *
	 * @param username the user name.
	 * @param password the password.
	 *
	 * @return boolean show whether the login is success.
	 */
	private boolean loginNiagaraServer(String username, String password)
	{
		// Reset first so that a failed attempt cannot leave an older session id. A LoginException
		// from the client counts as a failure, and the result is true only when an id came back.
		niagaraSessionId = null;
		try
		{
			niagaraSessionId = niagaraClient.loginNiagara(username, password);
		}
		catch (LoginException e)
		{
			// no op
		}
		return niagaraSessionId != null;
	}

	/**
	 * logout from Niagara server.
	 *
	 */
	private void logoutNiagara() throws IOException
	{
		niagaraClient.logoutNiagara(niagaraSessionId);
	}

	/**
	 * Login as admin without going through UI login.
	 *
	 * @throws LoginException
	 */
	public void loginAsAdmin() throws LoginException
	{
		ConfigurationDto configurationDto = configurationService.getConfiguration();
		String adminUserName = configurationDto.getNiagaraAdminUserName();
		String adminPassword = configurationDto.getNiagaraAdminPassword();

		try
		{
			// Any exception, including the one thrown below, is wrapped again by the catch. A
			// rejected login ends as "Login failed due to Niagara communication failure: Login to
			// Niagara failed."
			username = adminUserName;
			password = adminPassword;

			// Log into Niagara servers.
			boolean isSuccessfulLogin = loginNiagaraServer(adminUserName, adminPassword);
			if (!isSuccessfulLogin)
			{
				throw new LoginException("Login to Niagara failed.");
			}

			// This local variable shadows the field, so the field and the Subject stay unchanged;
			// only EvoContext gets this principal.
			UserPrincipal userPrincipal = new UserPrincipal(adminUserName, adminPassword);
			userPrincipal.setNiagaraSessionId(niagaraSessionId);
			EvoContext.setUserPrincipal(userPrincipal);
		}
		catch (Exception e)
		{
			throw new LoginException("Login failed due to Niagara communication failure: " + e.getMessage());
		}
	}

	public static void setApplicationContext(ApplicationContext applicationContext)
	{
		EnvironetLoginModule.applicationContext = applicationContext;
	}

}
