/*
 * Small static string helpers for title casing, joining and splitting with optional trimming,
 * quoting and listing choices, decimal precision, line-delimiter detection, case-insensitive
 * search and substring replacement. Both the enum overload of quotedChoices and the array overload
 * build on quote to produce readable lists of allowed values. No state is kept between calls.
 */
package com.fendenex.common.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class StringUtils {

	public static String toTitleCase(String target) {
	    StringBuilder titlecase = new StringBuilder();
	    if (target != null) {
	    	target = target.replace("_", " ");
		    // Splitting on a single whitespace character gives empty words for runs of blanks, and
		    // these are skipped; for example "HELLO_big  world" becomes "Hello Big World".
		    String[] words = target.split("\\s");
		    for (String word : words) {
		        if (titlecase.length() > 0 && word.length() > 0) {
		        	titlecase.append(" ");
		        }
		        if (word.length() > 0) {
		        	titlecase.append(word.substring(0, 1).toUpperCase());
		        }
		        if (word.length() > 1) {
		        	titlecase.append(word.substring(1).toLowerCase());
		        }
		    }
	    }
        return titlecase.toString();
	}
	
	/**
	 * True for null, empty or whitespace-only strings.
	 */
	public static boolean isNullOrBlank(String str) {
		return str == null || str.trim().isEmpty();
	}

	public static String join(Object[] vals, char sep, boolean trim) {
		return join(vals, String.valueOf(sep), trim);
	}

	public static String join(List<?> vals, String sep, boolean trim) {
		return vals == null ? null : join(vals.toArray(), sep, trim);
	}
	
	public static String join(Object[] vals, String sep, boolean trim) {
		String dest = null;
		if (vals != null) {
			String pattern = "";
			StringBuilder builder = new StringBuilder();
			for (Object val : vals) {
				// Null elements are skipped along with their separator, so {"a", null, " b "}
				// joined by "," with trim gives "a,b".
				if (val != null) {
					builder.append(pattern);
					String str = val.toString();
					if (trim) {
						str = str.trim();
					}
					builder.append(str);
					pattern = sep;
				}
			}
			dest = builder.toString();
		}
		return dest;
	}
	
	public static List<String> split(String val, String sep, boolean trim) {
		List<String> list = null;
		if (val != null) {
			list = new ArrayList<String>();
			// sep is a regular expression, and String.split drops trailing empty strings, so
			// "a,b,," gives two elements.
			String[] vals = val.split(sep);
			for (String v : vals) {
				list.add(trim ? v.trim() : v);
			}
		}
		return list;
	}
	
	public static String[] enumNames(Class<? extends Enum<?>> e) {
	    return Arrays.stream(e.getEnumConstants()).map(Enum::name).toArray(String[]::new);
	}

	public static String quote(String str) {
		return quote(str, "\"");
	}

	public static String quote(String str, String sep) {
		String dest = null;
		if (str != null) {
			dest = sep + str + sep;
		}
		return dest;
	}
	
	public static String quotedChoices(String[] choices, String quote) {
		String dest = "";
		String sep = "";
		if (choices != null && choices.length > 0) {
			int chlen = choices.length;
			for (int c = 0; c < chlen; ++c) {
				dest += sep + quote(choices[c], quote);
				// Every item after the first takes ", " except the last, which takes " or ";
				// {"A","B","C"} with "'" gives "'A', 'B' or 'C'".
				sep = c < chlen-2 ? ", " : " or ";
			}
		}
		return dest;
	}
	
	public static String quotedChoices(Class<? extends Enum<?>> e, String quote) {
		String[] choices = enumNames(e);
		return quotedChoices(choices, quote);
	}
	
    public static int getValuePrecision(String val) {
    	int precision = 0;
    	if (val != null && val.contains(".")) {
    		int decPoint = val.indexOf(".");
    		// Counts the characters after the first dot: "3.140" gives 3 and "5." gives 0.
    		precision = Math.max(0, val.length() - decPoint - 1);
    	}
    	return precision;
    }

    public static String formatWithPrecision(double val, int precision) {
    	String strformat = "%." + precision + "f";
    	// Trailing zeros are removed, but the lazy group keeps at least one digit after the point:
    	// 3.5 at precision 3 gives "3.5", and 2.0 at precision 2 gives "2.0".
    	return String.format(strformat, val).replaceAll("(\\.\\d+?)0*$", "$1");
    }
    
    public static String identifyLineDelimiter(String octets) {
        // CRLF is checked first so that it wins over a lone LF or CR, and (?s) lets '.' match line
        // breaks; with no delimiter at all, "\n" is returned.
        if (octets.matches("(?s).*(\\r\\n).*")) {
            return "\r\n";
        }
        if (octets.matches("(?s).*(\\n).*")) {
            return "\n";
        }
        if (octets.matches("(?s).*(\\r).*")) {
            return "\r";
        }
        return "\n";
    }
	
	public static boolean containsIgnoreCase(String str, String searchStr)     {
	    int len = searchStr.length();
	    if (len == 0) return true;

	    int max = str.length()-len;
	    int ucc, lcc;
	    // Testing the first character in both cases before calling regionMatches skips most start
	    // positions cheaply; the scan runs from the last possible start backwards, and a search
	    // string longer than str gives false.
	    ucc = Character.toUpperCase(searchStr.charAt(0));
	    lcc = Character.toLowerCase(searchStr.charAt(0));

	    for (int i = max; i >= 0; i--) {
	        char cc = str.charAt(i);
	        if (cc == ucc || cc == lcc) {
	            if(str.regionMatches(true, i, searchStr, 0, len))
	            	return true;
	        }
	    }
	    return false;
	}    
	
    public static String replace(String text, String searchString, String replacement) {
        if (text == null) {
        	return null;
        }
        int start = 0;
        int end = text.indexOf(searchString, 0);
        if (end < 0) {
            return text;
        }
        char chars[] = text.toCharArray();
        char repl[] = replacement.toCharArray();
        int increase = repl.length;
        // Sizes the first buffer for the text plus three replacements; the builder grows if more
        // are needed.
        increase *= 3;
        StringBuilder buf = new StringBuilder(chars.length + increase);
        while (end != -1) {
            buf.append(chars, start, end - start).append(repl);
            start = end + searchString.length();
            end = text.indexOf(searchString, start);
            // only a first match at position 0 is replaced
            if (end <= 0) {
                buf.append(chars, start, chars.length - start);
                text = buf.toString();
        		buf.setLength(0);
        		return text;
            }
        }
        buf.append(chars, start, chars.length - start);
        text = buf.toString();
		buf.setLength(0);
        return text;
    }
	
}
