/*
 * Static helpers for CSV import and export. Text is read into trimmed rows, the header row is
 * checked, and cell text is written into typed object fields by reflection. A summary message
 * reports rows that succeeded and failed. Lists fit into one cell through a comma-doubling
 * encoding, and values are written back out through the same CSV library.
 */
package com.fendenex.environet.evo.svc;

import com.fendenex.environet.evo.jaxrs.CsvParseException;
import com.opencsv.CSVReader;
import com.opencsv.CSVWriter;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public abstract class CommonCsvParser {

	/**
	 * Joins non-null values with single commas and doubles every comma inside a value so the
	 * decoder can tell them apart. For example, ["a,b", "c"] gives "a,,b,c". A null or empty list
	 * gives "".
	 */
	public static String createCsvFieldValueFromList(List<String> values) {
  
    String result = "";
    
    if (values != null) {
      for (String value : values) {
        if (value != null) {
          if (!result.isEmpty()) {
            result += ",";
          }
          result += value.replace(",", ",,");
        }
      }
    }
    
    return result;
  }
  
  public static List<String> getListValuesFromCsvFieldValue(String encodedValue) {
    List<String> result = null;
    
    if (encodedValue != null) {
                
      // Doubled commas are swapped for a marker before the split and restored afterwards, so
      // "a,,b,c" decodes to ["a,b", "c"]. Java's split drops trailing empty parts, and "" decodes
      // to a single empty element. Null input returns null.
      encodedValue = encodedValue.replace(",,", "##^^@@");
      
      result = new ArrayList<String>();
      
      String[] parts = encodedValue.split(",");
      for (String part : parts) {
        result.add(part.replace("##^^@@", ",").trim());
      }
    }
    
    return result;
  }

	/**
	 * Checks that the headers are unique (ignoring case) and that all required headers are present.
	 *
	 * @throws CsvParseException
	 */
	public static void validateHeaderRow(String[] headerRow, String[] expectedColumns) {
		// Headers are stored lowercased, so "Name" and "NAME" count as duplicates. Required
		// columns are lowercased before the lookup. A null expectedColumns skips the
		// required-column check.
		List<String> headers = new ArrayList<String>();
		for (String s : headerRow) {
      String lower = s.toLowerCase();
			if (headers.contains(lower)) {
				throw new CsvParseException("CSV format error. Duplicate headers are not allowed: '" + s + "'. Make sure headers are unique. (Comparison is not case sensitive.)");
			}
			headers.add(lower);
		}
		
		if(expectedColumns != null) {
			for (String s : expectedColumns) {
				if (!headers.contains(s.toLowerCase())) {
					throw new CsvParseException("Required header is missing: '" + s + "'.");
				}
			}
		}
	}

	/**
	 * Each piece is inserted at index 0, so the pieces are added in reverse reading order. With 3
	 * successes and 1 failure the text becomes "3 rows were successfully imported and 1 row could
	 * not be imported:\n\n". With no failures it ends in ".\n". With both counts at zero the
	 * builder is left unchanged.
	 */
	public static void prependParseResultMessage(int numSuccess, int numFail, StringBuilder sb) {
		if (numFail > 0) {
			sb.insert(0, " could not be imported:\n\n");
			sb.insert(0, (numFail > 1 ? " rows" : " row"));
			sb.insert(0, numFail);
		}
		
		if (numSuccess > 0) {
			if (numFail > 0) {
				sb.insert(0, " and ");
			} else {
				sb.insert(0, ".\n");
			}
					
			sb.insert(0, " successfully imported");
			sb.insert(0, (numSuccess > 1 ? " rows were" : " row was"));
			sb.insert(0, numSuccess);
		}
	}
	
	/**
	 * @throws CsvParseException 
	 */
	public static void setDtoObjectDefinedField(Object dto, Field field, String fieldName, String fieldValue) {
		try {
			field.setAccessible(true);
			
			if (field.getType().equals(boolean.class) || field.getType().equals(Boolean.class)) {
				// Matching ignores case. Blank or any other text is rejected rather than
				// defaulting to false.
				if (fieldValue.equalsIgnoreCase("false") || fieldValue.equalsIgnoreCase("no")) {
					field.set(dto, false);
				} else if (fieldValue.equalsIgnoreCase("true") || fieldValue.equalsIgnoreCase("yes")) {
					field.set(dto, true);
				} else {
					throw new CsvParseException("Value for '" + fieldName + "' must be true or false, or yes or no. Found '" + fieldValue + "'.");
				}
			} else if (field.getType().equals(int.class) || field.getType().equals(Integer.class)) {
				// An empty cell means zero for int, long and double fields.
				if (fieldValue.equals("")) {
					fieldValue = "0";
				}
				
				try {
					field.set(dto, Integer.parseInt(fieldValue));
				} catch (NumberFormatException e) {
					throw new CsvParseException("Value for '" + fieldName + "' must be an integer. Found '" + fieldValue + "'.", e);
				}
			} else if (field.getType().equals(long.class) || field.getType().equals(Long.class)) {
				if (fieldValue.equals("")) {
					fieldValue = "0";
				}
				
				try {
					field.set(dto, Long.parseLong(fieldValue));
				} catch (NumberFormatException e) {
					throw new CsvParseException("Value for '" + fieldName + "' must be an integer. Found '" + fieldValue + "'.", e);
				}
			} else if (field.getType().equals(double.class) || field.getType().equals(Double.class)) {
				if (fieldValue.equals("")) {
					fieldValue = "0.0";
				}
				
				try {
					field.set(dto, Double.parseDouble(fieldValue));
				} catch (NumberFormatException e) {
					throw new CsvParseException("Value for '" + fieldName + "' must be a real number. Found '" + fieldValue + "'.", e);
				}
			} else {
				// Default to a simple set...
				field.set(dto, fieldValue);
			}
		} catch (SecurityException e) {
			// Reflection failures become CsvParseException. This includes the default branch
			// assigning a String to a field of another type.
			throw new CsvParseException("Value for '" + fieldName + "' value '" + fieldValue + "' could not be mapped.", e);
		} catch (IllegalArgumentException e) {
			throw new CsvParseException("Value for '" + fieldName + "' value '" + fieldValue + "' could not be mapped.", e);
		} catch (IllegalAccessException e) {
			throw new CsvParseException("Value for '" + fieldName + "' value '" + fieldValue + "' could not be mapped.", e);
		}
	}
	
	/**
	 * @throws IOException 
	 */
	public static List<String[]> fromCsv(String csv) throws IOException {
		CSVReader csvReader = new CSVReader(new StringReader(csv));
		// The reader is closed only after readAll succeeds.
		List<String[]> csvRows = csvReader.readAll();
		csvReader.close();
		// At least a header row and one data row are required.
		if (csvRows == null || csvRows.size() < 2) {
			throw new CsvParseException("CSV format error. File appears to have no data to import.");
		}
		for (String[] row : csvRows) {
			for (int i = 0; i < row.length; i++) {
				// Cells are trimmed in place in the arrays that are returned.
				row[i] = row[i].trim();
			}
		}
		return csvRows;
		
	}
	
	/**
	 * @throws IOException 
	 */
	public static String toCsv(List<String[]> csvRows) throws IOException {
		StringWriter sw = new StringWriter();	
		CSVWriter csvWriter = new CSVWriter(sw);
		csvWriter.writeAll(csvRows);
		// Closing the writer flushes it before the buffer is read.
		csvWriter.close();
		
		return sw.toString();
	}
	
	public static String getCsvValue(Object o) {
	  // Null becomes an empty cell; non-strings use their String.valueOf text.
	  if (o == null) {
	    return "";
	  } else if (o instanceof String) {
	    return (String) o;
	  } else {
	    return String.valueOf(o);
	  }
	}
	
	/**
	 * A mutable pair of a message and a failure flag for reporting one parse outcome.
	 */
	public static class CsvParseResult {
	  private String message;
	  private boolean failed;
	  
	  public CsvParseResult(String message, boolean failed) {
	    this.message = message;
	    this.failed = failed;
	  }

    public String getMessage() {
      return message;
    }

    public void setMessage(String message) {
      this.message = message;
    }

    public boolean failed() {
      return failed;
    }

    public void setFailed(boolean failed) {
      this.failed = failed;
    }
	}
}
