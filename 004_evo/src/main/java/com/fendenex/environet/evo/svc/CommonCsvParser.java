package com.fendenex.environet.evo.svc;

import com.fendenex.common.util.StringUtils;
import com.fendenex.environet.evo.EvoLogger;
import com.fendenex.environet.evo.jaxrs.CsvParseException;
import com.fendenex.environet.evo.jaxrs.InvalidParameterException;
import com.fendenex.environet.evo.jaxrs.dto.BaseDto;
import com.fendenex.environet.evo.locale.svc.MessageKeys;
import com.opencsv.CSVReader;
import com.opencsv.CSVWriter;
import com.opencsv.exceptions.CsvException;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Provides common import functionality.
 * It parses a passed in CSV file into an internal generic data structure.  It expects rows that map to objects
 * rather than rows that map to fields.
 *
 * @param <T>
 */
public abstract class CommonCsvParser<T extends BaseDto>
{
	protected static final String INNER_FIELD_SEPARATOR = ";";

	protected static final String LIST_FIELD_SEPARATOR = "&";

	protected static final String HIDDEN_FIELD = "********";

	/**
	 * Create a single CSV list field value separated by commas, given a list of string values.
	 *
	 * @param listValues The list of values with which to create the CSV list string
	 * @return The CSV list-formatted string
	 */
	protected String createCsvFieldValueFromList(List<String> listValues)
	{
		StringBuilder csvListField = new StringBuilder();
		if (listValues != null)
		{
			for (String listValue : listValues)
			{
				if (listValue != null)
				{
					if (csvListField.length() > 0)
					{
						csvListField.append(",");
					}
					// Replace comma characters in name with a double comma
					csvListField.append(listValue.replace(",", ",,"));
				}
			}
		}
		return csvListField.toString();
	}

	/**
	 * Get list of values from a single CSV list field value.  Uses a '##^^@@' placeholder
	 * so that it can handle double commas in the value string (which will be replaced with single commas)
	 *
	 * @param csvListField
	 * @return
	 */
	protected List<String> getListValuesFromCsvFieldValue(String csvListField)
	{
		List<String> listValues = null;
		if (csvListField != null)
		{
			String embeddedCommaReplacementPattern = "##^^@@";
			String csvListFieldTemp = csvListField.replace(",,", embeddedCommaReplacementPattern);
			listValues = new ArrayList<String>();
			for (String tempListValue : csvListFieldTemp.split(","))
			{
				listValues.add(tempListValue.replace(embeddedCommaReplacementPattern, ",").trim());
			}
		}
		return listValues;
	}

	/**
	 * Validate header row.
	 *
	 * @param headers
	 * @param requiredHeaders
	 */
	protected void validateHeaderRow(String[] headers, String[] requiredHeaders)
	{
		// Check for duplicates
		List<String> seenHeadersList = new ArrayList<String>();

		for (String header : headers)
		{
			String headerToLower = header.toLowerCase();
			if (seenHeadersList.contains(headerToLower))
			{
				throw new CsvParseException(MessageKeys.CSV_PARSE_DUPLICATE_HEADER, header);
			}
			seenHeadersList.add(headerToLower);
		}

		// Ensure all required headers are included, if any are specified.
		if (requiredHeaders != null)
		{
			for (String requiredHeader : requiredHeaders)
			{
				String requiredHeaderToLower = requiredHeader.toLowerCase();
				if (!seenHeadersList.contains(requiredHeaderToLower))
				{
					throw new CsvParseException(MessageKeys.CSV_PARSE_MISSING_HEADER, requiredHeader);
				}
			}
		}
	}

	/**
	 * Parse a CSV file from text to a list of string arrays, one per row.
	 *
	 * @param csv
	 * @return
	 * @throws IOException
	 */
	protected List<String[]> fromCsv(String csv) throws IOException
	{
		CSVReader csvReader = new CSVReader(new StringReader(csv));
		List<String[]> csvRows;
		try
		{
			csvRows = csvReader.readAll();
		}
		catch (CsvException e)
		{
			throw new IOException(e.getMessage(), e);
		}

		csvReader.close();

		// Empty CSV.
		if (csvRows == null || csvRows.size() < 2)
		{
			throw new CsvParseException(MessageKeys.CSV_PARSE_EMPTY_FILE);
		}

		// Cells are trimmed in place, so setters and header matching never see surrounding spaces.
		for (String[] row : csvRows)
		{
			for (int i = 0 ; i < row.length ; i++)
			{
				row[i] = row[i].trim();
			}
		}

		return csvRows;
	}

	/**
	 * Convert from a list of entities to a single string in CSV format.
	 *
	 * @param csvRows
	 * @return
	 * @throws IOException
	 */
	protected String toCsv(List<String[]> csvRows) throws IOException
	{
		StringWriter stringWriter = new StringWriter();

		CSVWriter csvWriter = new CSVWriter(stringWriter);
		csvWriter.writeAll(csvRows);

		csvWriter.close();

		// Prepend the UTF-8 byte order mark.
		byte[] BOM = {(byte)0xEF, (byte)0xBB, (byte)0xBF};
		return new String(BOM, StandardCharsets.UTF_8) + stringWriter.toString();
	}

	/**
	 * Get the CSV value of the object.
	 *
	 * @param object
	 * @return
	 */
	protected String getCsvValue(Object object)
	{
		if (object == null)
		{
			return "";
		}
		else if (object instanceof String)
		{
			return (String)object;
		}
		else
		{
			return String.valueOf(object);
		}
	}

	/**
	 * Check if password value indicates it was left unchanged and should therefore be ignored.
	 *
	 * @param value
	 * @return
	 */
	protected boolean isIgnoredPassword(String value)
	{
		// True for one or more asterisks only, e.g. "***" or " ** "; an empty string gives false.
		return value.trim().matches("^\\*+$");
	}

	/**
	 * Validates and gets the numeric formula.
	 *
	 * @param formulaValue
	 *
	 * @return String
	 */
	protected String getNumericFormula(String formulaValue, String fieldName)
	{
		if (StringUtils.isNullOrBlank(formulaValue))
		{
			return "0";

		}

		try
		{
			Integer.parseInt(formulaValue);
		}
		catch (NumberFormatException ne)
		{
			throw new CsvParseException(MessageKeys.CSV_PARSE_INVALID_FORMULA, fieldName);
		}

		return formulaValue;
	}


	/**
	 * Validates and gets the decimal formula.
	 *
	 * @param formulaValue
	 *
	 * @return String
	 */
	protected String getDecimalFormula(String formulaValue, String fieldName)
	{
		if (StringUtils.isNullOrBlank(formulaValue))
		{
			return "0";

		}

		try
		{
			Double.parseDouble(formulaValue);
		}
		catch (NumberFormatException ne)
		{
			throw new CsvParseException(MessageKeys.CSV_PARSE_INVALID_FORMULA, fieldName);
		}

		return formulaValue;
	}

	/**
	 * Convert a list of DTOs to CSV text: a header row, then one row per DTO. Parsers whose rows
	 * need no more than the DTOs override this; a parser whose export needs more (such as the
	 * device parser's group paths) has its own form instead, and this one throws.
	 *
	 * @param dtoList
	 * @return
	 * @throws IOException
	 */
	public String convertToCsv(List<T> dtoList) throws IOException
	{
		throw new UnsupportedOperationException(getClass().getSimpleName() + " does not export a plain DTO list.");
	}

	/**
	 * Parse CSV text into one DTO per row. Parsers whose rows need no more than the text override
	 * this (each calls parseCsv(Class, String, String[], FieldSetter) with its required headers and
	 * field setter); a parser whose import needs more (such as the device parser's group paths) has
	 * its own form instead, and this one throws.
	 *
	 * @param csv
	 * @return
	 * @throws IOException
	 */
	public CsvParseResult<T> parseCsv(String csv) throws IOException
	{
		throw new UnsupportedOperationException(getClass().getSimpleName() + " does not parse plain CSV text.");
	}

	/**
	 * Parse the CSV file, given the specified parameters.
	 *
	 * @param dtoClass
	 * @param csv
	 * @param requiredHeaders
	 * @param setter
	 * @return
	 * @throws IOException
	 */
	public CsvParseResult<T> parseCsv(Class<T> dtoClass, String csv, String[] requiredHeaders, FieldSetter<T> setter) throws IOException
	{
		CsvParseResult<T> parseResult = new CsvParseResult<T>();

		// Parse blank / null csv file
		if (csv == null)
		{
			throw new InvalidParameterException(MessageKeys.CSV_PARSE_NULL_FILE);
		}
		else if (csv.trim().isEmpty())
		{
			throw new InvalidParameterException(MessageKeys.CSV_PARSE_EMPTY_FILE);
		}
		// Parse csv file into String[]'s
		List<String[]> csvRows = fromCsv(csv);
		String[] headerRow = csvRows.get(0);
		validateHeaderRow(headerRow, requiredHeaders);

		// Reported row numbers are 1-based file lines counting the header, so list index 1 is
		// reported as row 2.
		for (int rowNum = 1; rowNum < csvRows.size(); rowNum++)
		{
			T objectDto = null;
			try
			{
				String[] csvRow = csvRows.get(rowNum);

				objectDto = dtoClass.newInstance();
				// Cells past the shorter of the row and the header are ignored, so short or long
				// rows do not throw.
				for (int i = 0; i < Math.min(csvRow.length, headerRow.length); i++)
				{
					String fieldName = headerRow[i];
					String fieldValue = csvRow[i];
					try
					{
						setter.setDtoField(objectDto, fieldName, fieldValue);
					}
					catch (NumberFormatException ex)
					{
						throw new InvalidParameterException(MessageKeys.CSV_PARSE_INVALID_NUMBER, ex,  fieldName);
					}
					catch (InvalidParameterException | CsvParseException ex)
					{
						// Rethrown unchanged so their message keys survive instead of being
						// wrapped as a generic parse failure.
						throw ex;
					}
					catch (Exception ex)
					{
						throw new InvalidParameterException(MessageKeys.CSV_PARSE_UNABLE_TO_PARSE, ex, fieldName);
					}
				}

				parseResult.addRow(rowNum + 1, objectDto, "", false);
			}
			catch (Exception e)
			{
				// A failed row is recorded with whatever DTO was built so far, or null, and
				// parsing continues with the next row.
				parseResult.addRow(rowNum + 1, objectDto, e.getLocalizedMessage(), true);
				EvoLogger.warning("Could not import row: " + (rowNum + 1) + "; " + e.getMessage(), e);
			}
		}
		return parseResult;
	}

	/**
	 * Generic data class to represent the result of parsing the CSV file.
	 *
	 * @param <T>
	 */
	public static class CsvParseResult<T extends BaseDto>
	{
		private List<Row<T>> rows;			// <---- this is a list of rows created for the Row object

		/**
		 * Constructor.
		 */
		public CsvParseResult()
		{
			rows = new ArrayList<Row<T>>();
		}

		/**
		 * Getter method for rows, this returns a list.
		 *
		 * @return
		 */
		public List<Row<T>> getRows()
		{
			return rows;
		}

		/**
		 * Setter method for rows, setting rows here gives it a list of rows.
		 *
		 * @param rows
		 */
		public void setRows(List<Row<T>> rows)
		{
			this.rows = rows;
		}

		/**
		 * Add a row.
		 *
		 * @param row
		 */
		public void addRow(Row<T> row)
		{
			rows.add(row);
		}

		/**
		 * Add row.
		 *
		 * @param rowNumber
		 * @param dto
		 * @param message
		 * @param failed
		 */
		public void addRow(int rowNumber, T dto, String message, boolean failed)
		{
			Row<T> row = new Row<T>(rowNumber, dto, message, failed);
			rows.add(row);
		}

		/**
		 * Generic data class to represent a single row in the CSV file.
		 *
		 * @param <T>
		 */
		public static class Row<T extends BaseDto>
		{
			private int rowNumber; // get the row number
			private T dto; // get the dto object
			private String message; // get the message
			private boolean failed; // if the row fails it will show here

			/**
			 * Constructor.
			 *
			 * @param rowNumber
			 * @param dto
			 * @param message
			 * @param failed
			 */
			public Row(int rowNumber, T dto, String message, boolean failed)
			{
				this.rowNumber = rowNumber;
				this.dto = dto;
				// A null message is stored as an empty string.
				this.message = (message != null ? message : "");
				this.failed = failed;
			}

			/**
			 * getRowNumber
			 *
			 * @return
			 */
			public int getRowNumber()
			{
				return rowNumber;
			}

			/**
			 * Set the row number.
			 *
			 * @param rowNumber
			 */
			public void setRowNumber(int rowNumber)
			{
				this.rowNumber = rowNumber;
			}

			/**
			 * Get the dto by type T.
			 *
			 * @return
			 */
			public T getDto()
			{
				return dto;
			}

			/**
			 * set the dto by type T.
			 *
			 * @param dto
			 */
			public void setDto(T dto)
			{
				this.dto = dto;
			}

			/**
			 * Get the message.
			 *
			 * @return
			 */
			public String getMessage()
			{
				return message;
			}

			/**
			 * Set the message.
			 *
			 * @param message
			 */
			public void setMessage(String message)
			{
				this.message = message;
			}

			/**
			 * If one of the rows fails when inserting it will show the result of the fail.
			 *
			 * @return
			 */
			public boolean failed()
			{
				return failed;
			}

			/**
			 * Setter method for the row that has failed.
			 *
			 * @param failed
			 */
			public void setFailed(boolean failed)
			{
				this.failed = failed;
			}

		}

	}

	/**
	 * Generic field setter.
	 *
	 * @param <T>
	 */
	protected interface FieldSetter<T extends BaseDto>
	{
		public void setDtoField(T dto, String fieldName, String fieldValue);
	}

	/**
	 * Splits on ';' and maps each group path to its ID. Every path must exist in the map, and only
	 * one path per root segment is allowed, so "A/x;A/y" is rejected.
	 */
	protected List<String> parseGroups(String delimitedGroupList, Map<String, String> groupPathMap)
	{
		String[] groups = delimitedGroupList.split(INNER_FIELD_SEPARATOR);
		List<String> groupIdList = new ArrayList<>();
		Set<String> rootGroupNames = new HashSet<>();

		for (String path: groups)
		{
			String groupId = groupPathMap.get(path);
			if (groupId == null)
			{
				throw new InvalidParameterException(MessageKeys.GROUP_PATH_NOT_FOUND, path);
			}
			String rootGroupName = path.split("/")[0];
			if (!rootGroupNames.add(rootGroupName))
			{
				throw new InvalidParameterException(MessageKeys.GROUP_DUPLICATE_ROOT);
			}
			groupIdList.add(groupId);
		}

		return groupIdList;
	}
}
