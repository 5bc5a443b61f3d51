package com.fendenex.environet.evo.svc;

import com.fendenex.environet.evo.jaxrs.DataSourceException;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import javax.naming.InitialContext;
import javax.naming.NamingException;

/**
 * The JndiService gets JNDI configuration settings with which other services can interact.
 *
 */
public class JndiService
{
	public static final String BACKUPS_LOCATION;

	public static final String CSS_LOCATION;

	public static final String FILE_STORE_LOCATION;

	public static final String HIGHCHARTS_LOCATION;

	private static final String BACKUPS_FOLDER_JNDI_LOOKUP = "java:comp/env/ds/EnvironetBackups";

	private static final String CSS_JNDI_LOOKUP = "java:comp/env/ds/EnvironetCSSLocation";

	private static final String FILE_STORE_LOCATION_JNDI_LOOKUP = "java:comp/env/ds/EnvironetFileStore";

	private static final String HIGHCHARTS_JNDI_LOOKUP = "java:comp/env/ds/HighchartsExportServer";

	static
	{
		// Set JNDI configuration settings.
		InitialContext ic;
		try
		{
			ic = new InitialContext();
		}
		catch (NamingException e)
		{
			throw new DataSourceException("Could not construct JNDI InitialContext", e);
		}
		// Both path entries get their directories created if absent; the CSS and Highcharts
		// entries are read as plain values.
		BACKUPS_LOCATION = createAndGetPath(ic, BACKUPS_FOLDER_JNDI_LOOKUP);
		CSS_LOCATION = getValue(ic, CSS_JNDI_LOOKUP);
		FILE_STORE_LOCATION = createAndGetPath(ic, FILE_STORE_LOCATION_JNDI_LOOKUP);
		HIGHCHARTS_LOCATION = getValue(ic, HIGHCHARTS_JNDI_LOOKUP);
	}

	private static String getValue(InitialContext ic, String jndiLookup)
	{
		String value;
		try
		{
			// The entry must be bound to a String, otherwise the cast throws a ClassCastException.
			value = (String)ic.lookup(jndiLookup);
		}
		catch (NamingException e)
		{
			// This is a runtime issue so no need to overwrite the javadoc
			// and inflict unnecessary method signature pollution.
			throw new DataSourceException("Could not retrieve JNDI entry for: " + jndiLookup, e);
		}
		if (value == null)
		{
			throw new DataSourceException("Value is not set for JNDI entry:" + jndiLookup);
		}

		return value;
	}

	/**
	 * Creates missing parent directories too, then strips one trailing '/', so "/data/backups/"
	 * becomes "/data/backups".
	 */
	private static String createAndGetPath(InitialContext ic, String jndiLookup)
	{
		String path = getValue(ic, jndiLookup);
		File file = new File(path);

		if (!file.exists())
		{
			try
			{
				Files.createDirectories(file.toPath());
			}
			catch (IOException e)
			{
				// This is a runtime issue so no need to overwrite the javadoc
				// and inflict unnecessary method signature pollution.
				throw new DataSourceException("Could not create Location at " + path, e);
			}
		}

		// Strip a trailing slash
		if (path.endsWith("/"))
		{
			path = path.substring(0, path.length()-1);
		}

		return path;
	}

}
