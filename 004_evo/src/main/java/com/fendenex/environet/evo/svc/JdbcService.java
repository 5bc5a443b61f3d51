package com.fendenex.environet.evo.svc;

import com.fendenex.environet.evo.EvoLogger;
import com.mchange.v2.c3p0.ComboPooledDataSource;

import java.net.URI;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;

/**
 * Utility service that provides access to JDBC data.
 *
 */
public class JdbcService
{

	private static final String CONTEXT_LOOKUP = "java:/comp/env";
	private static final String JDBC_LOOKUP = "jdbc/EnvironetDatabase";
	private static final String JDBC_DB_NAME = "environet";

	/**
	 * Get the JDBC context for DB access.
	 *
	 * @return
	 */
	public static ComboPooledDataSource getDbContext()
	{
		try
		{
			Context initContext = new InitialContext();
			Context webContext = (Context)initContext.lookup(CONTEXT_LOOKUP);
			ComboPooledDataSource dbContext = (ComboPooledDataSource)webContext.lookup(JDBC_LOOKUP);
			return dbContext;
		}
		catch (NamingException e)
		{
			throw new RuntimeException("Error getting database context.", e);
		}
	}

	/**
	 * Returns the name of the database that Environet connects to.
	 *
	 * @return String
	 */
	public static String getDatabaseName()
	{
		ComboPooledDataSource dbContext = getDbContext();
		String databaseName = JDBC_DB_NAME;
		/*
		 * Guard for NPE exception in constructing URI. There are non hierarchical formats of JDBC url.
		 * E.g. jdbc:sqlserver://host\instance;property=value
		 */
		String jdbcUrl = dbContext.getJdbcUrl();
		if (jdbcUrl.startsWith("jdbc:"))
		{
			URI uri;
			try
			{
				uri = URI.create(jdbcUrl.substring("jdbc:".length()));
			}
			catch (IllegalArgumentException e)
			{
				EvoLogger.warning("Could not parse jdbc url to get database name.", e);
				return databaseName;
			}
			// Matches everything after the first '/', so the path "/environet" gives "environet".
			Pattern pattern = Pattern.compile("(?<=/).*");
			// Opaque URIs have no path
			Matcher matcher = pattern.matcher(uri.getPath() != null ? uri.getPath() : "");
			/*
			 * Guard for exception when reading the match
			 */
			try
			{
				if (matcher.find())
				{
					databaseName = matcher.group();
				}
			}
			catch (IndexOutOfBoundsException e)
			{
				EvoLogger.warning("Could not parse jdbc url to get database name.", e);
			}
		}
		return databaseName;
	}

}
