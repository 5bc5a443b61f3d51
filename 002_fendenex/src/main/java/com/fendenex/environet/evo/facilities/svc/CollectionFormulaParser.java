/*
 * Splits a formula string into CollectionToken values one at a time. Through getTokenValuesByType
 * it also gathers the tokens of requested types from a whole formula. getNextToken and
 * peekNextToken share a one-token lookahead: parseToken reads from pos, stores the token in
 * lastToken and the resume index in newpos, and getNextToken then commits newpos to pos. A
 * parenthesised group comes back as a single token holding its inner text, so nesting is handled
 * by re-parsing that text in a new parser. A null token marks the end of input.
 */
package com.fendenex.environet.evo.facilities.svc;

import com.fendenex.common.util.CommonUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CollectionFormulaParser {

    public final String formula;
    private final int len;
    /**
     * Token already scanned by a peek but not yet consumed; null means the next call must scan.
     */
    private CollectionToken lastToken = null;
    /**
     * Index of the next unread character; a peek may move it forward past whitespace so that it
     * sits on the token's first character.
     */
    public int pos = 0;
    /**
     * Index just past the peeked token, committed to pos by getNextToken; -1 until the first token
     * is scanned.
     */
    private int newpos = -1;

    public CollectionFormulaParser(String stringFormula) {
        formula = stringFormula;
        pos = 0;
        len = formula != null ? formula.length() : 0;
    }

    /**
     * Returns the same token a peek would, then moves past it; returns null once only whitespace
     * or nothing remains, which is the loop condition callers use.
     */
    public CollectionToken getNextToken() {
        CollectionToken token = peekNextToken();
        if (newpos >= 0) {
            pos = newpos;
        }
        lastToken = null;
        return token;
    }

    /**
     * Repeated calls return the cached token without rescanning. Any exception from scanning, such
     * as NumberFormatException for "1.2.3", becomes an INVALID token that skips one character.
     */
    public CollectionToken peekNextToken() {
        if (lastToken == null) {
            try {
                parseToken();
            } catch (Exception e) {
                System.out.println("Could not parse formula: formula = '" + formula + "', pos=" + pos + ", exception: " + e.getMessage());
                lastToken = new CollectionToken(CollectionToken.INVALID);
                newpos = pos + 1;
            }
        }
        return lastToken;
    }

    /**
     * Splits on commas outside parentheses, e.g. "{a},max({b},{c})" gives "{a}" and
     * "max({b},{c})". Only parentheses affect depth, so a comma inside quotes still splits. Parts
     * are not trimmed, and a trailing comma yields an empty last part. Null or blank input gives
     * an empty list.
     */
    public static List<String> paramSplit(String inputString) {
        List<String> ret = new ArrayList<>();
        char sep = CollectionToken.getSeparatorChar();
        char subLeft = '(', subRight = ')';

        if (inputString == null)
            return ret;

        String workString = inputString.trim();

        if (workString.length() == 0)
            return ret;

        int start = 0;
        int i = start;
        int depth = 0;
        char ch = workString.charAt(i);
        while (i < workString.length()) {

            if (ch == subLeft) {
                depth++;
            } else if (ch == subRight) {
                depth--;
            } else if (ch == sep) {
                if (depth == 0) {
                    ret.add(workString.substring(start, i));
                    start = i + 1;
                }
            }

            i++;
            if (i < workString.length())
                ch = workString.charAt(i);
        }
        // The text after the last top-level comma, or the whole string if there was none, is added
        // here.
        ret.add(workString.substring(start));
        return ret;
    }

    private boolean isNumberChar(char ch) {
        if (Character.isDigit(ch))
            return true;

        return ch == '.';
    }


    /**
     * Leaves lastToken null when the input is exhausted; otherwise sets lastToken and newpos
     * without changing the token start in pos. Substrings start from pos because the whitespace
     * skip has already moved it onto the token.
     */
    private void parseToken() {
        if (pos >= len) return;
        char ch = getNextNonWhiteSpaceChar();
        if (pos >= len) return;
        int mypos = pos;

        int workType;
        if ((workType = CollectionToken.operation(ch)) != CollectionToken.INVALID) {
            lastToken = new CollectionToken(CollectionToken.OPERATION, workType);
            newpos = mypos + 1;
        } else if (ch == CollectionToken.POINT_REFERENCE_START_CHAR) {

            // Everything up to the closing brace, or to the end of input if there is none, becomes
            // a UUID token when it parses as a UUID and a NAME token otherwise; newpos skips the
            // brace.
            mypos++;
            ch = formula.charAt(mypos);

            while ((ch != CollectionToken.POINT_REFERENCE_END_CHAR && mypos < len)) {
                mypos++;
                if (mypos < len)
                    ch = formula.charAt(mypos);
            }
            String value = formula.substring(pos + 1, mypos);
            if (CommonUtils.isValidUUID(value)) {
                lastToken = new CollectionToken(CollectionToken.UUID, value);
            } else {
                lastToken = new CollectionToken(CollectionToken.NAME, value);
            }
            newpos = mypos + 1;

        } else if (CollectionToken.grouping(ch) == CollectionToken.GROUPING_LEFT) {
            // Track nesting depth until the matching closing paren
            int count = -1;   // Skip starting group delimiters

            // count starts at -1, so the opening paren brings it to 0, and a ')' only ends the
            // scan at depth 0. For "(a+(b))" the inner ')' drops count back to 0 and the outer one
            // stops the loop, giving the group text "a+(b)".
            while (((count > 0) || (CollectionToken.grouping(ch) != CollectionToken.GROUPING_RIGHT)) && (mypos < len)) {
                if (CollectionToken.grouping(ch) == CollectionToken.GROUPING_LEFT) {
                    count++;
                } else if (CollectionToken.grouping(ch) == CollectionToken.GROUPING_RIGHT) {
                    count--;
                }
                mypos++;
                if (mypos < len)
                    ch = formula.charAt(mypos);
            }

            // If input ends before a closing paren, ch is the last character; unless that is
            // itself a paren the group becomes INVALID, e.g. "(ab".
            if (CollectionToken.grouping(ch) == CollectionToken.INVALID) {
                System.out.println("Could not parse group: pos=" + pos + " mypos=" + mypos + " formula=" + formula);
                lastToken = new CollectionToken(CollectionToken.INVALID);
                newpos = mypos + 1;
            } else {
                String name = formula.substring(pos + 1, mypos);

                lastToken = new CollectionToken(CollectionToken.GROUPING, CollectionToken.GROUPING_CENTER, name);
                newpos = mypos + 1;  // add 1 to skip the closing paren 
            }
        } else if (isNumberChar(ch)) {
            // Digits and dots only, so a leading minus is read as a separate subtract operation.
            // newpos stays on the character that stopped the scan, since it begins the next token.
            while (isNumberChar(ch) && mypos < len) {
                mypos++;
                if (mypos < len)
                    ch = formula.charAt(mypos);
            }

            lastToken = new CollectionToken(CollectionToken.NUMBER, Double.parseDouble(formula.substring(pos, mypos)));
            newpos = mypos;

        } else if (ch == '"') {
            // quoted STRING 
            mypos++;
            ch = formula.charAt(mypos);
            // No escape handling: the string ends at the next matching quote, and a missing quote
            // takes the rest of the formula.
            while (!(ch == '"') && mypos < len) {
                mypos++;
                if (mypos < len)
                    ch = formula.charAt(mypos);
            }

            lastToken = new CollectionToken(CollectionToken.STRING, formula.substring(pos + 1, mypos));
            newpos = mypos + 1;

        } else if (ch == '\'') {
            // quoted STRING 
            mypos++;
            ch = formula.charAt(mypos);
            while (!(ch == '\'') && mypos < len) {
                mypos++;
                if (mypos < len)
                    ch = formula.charAt(mypos);
            }

            lastToken = new CollectionToken(CollectionToken.STRING, formula.substring(pos + 1, mypos));
            newpos = mypos + 1;

        } else if (Character.isLetter(ch)) {
            // Letters only, so "abc1" reads "abc" and then the number 1. The word becomes a
            // function (matched case-insensitively) or a true/false boolean; anything else is
            // INVALID.
            while (Character.isLetter(ch) && mypos < len) {
                mypos++;
                if (mypos < len)
                    ch = formula.charAt(mypos);
            }
            String tokenName = formula.substring(pos, mypos);
            if ((lastToken = CollectionToken.function(tokenName)) != null) {
                ;
            } else if ((lastToken = CollectionToken.logical(tokenName)) != null) {
                ;
            } else {
                lastToken = new CollectionToken(CollectionToken.INVALID);
            }

            newpos = mypos;
        } else {
            System.out.println("Could not parse formula: formula = '" + formula + "', pos=" + pos + ", mypos=" + mypos + ", ch = " + ch);
            lastToken = new CollectionToken(CollectionToken.INVALID);
            newpos += 1;
        }
    }

    /**
     * Advances pos over whitespace. If only whitespace remains, pos reaches len and the last
     * whitespace character is returned, which parseToken then ignores.
     */
    private char getNextNonWhiteSpaceChar() {
        char ch;
        while (Character.isWhitespace(ch = formula.charAt(pos))) {
            pos++;
            if (pos >= len) break;
        }
        return ch;
    }

    /**
     * Returns tokens keyed by the requested type or subtype codes. For "sum({a},{b})+2", asking
     * for NAME, NUMBER and OPERATION_ADD maps NAME to a and b, OPERATION_ADD to '+', and NUMBER to
     * 2. Function tokens themselves are never stored, only what follows them.
     */
    public static Map<Integer, List<CollectionToken>> getTokenValuesByType(String formula, Integer... tokenTypes) {
        Map<Integer, List<CollectionToken>> tokenTypeMap = new HashMap<>();
        List<Integer> requestedTokenTypes = Arrays.asList(tokenTypes);

        CollectionToken token;
        CollectionFormulaParser parser = new CollectionFormulaParser(formula);
        while ((token = parser.getNextToken()) != null) {
            switch (token.getTokenType()) {
                case CollectionToken.FUNCTION:
                    // The token after facetList is stored whole rather than re-parsed. When it is
                    // a group, it is also filed under the FUNCTION_FACETLIST key if that key is
                    // requested.
                    if (token.getTokenSubType() == CollectionToken.FUNCTION_FACETLIST) {
                        CollectionToken facetParams = parser.getNextToken();
                        if (facetParams != null)
                            addTokenTypeToMap(facetParams, token.getTokenSubType(), tokenTypeMap, requestedTokenTypes);
                    } else {
                        CollectionToken functionParams = parser.getNextToken();
                        if (functionParams == null)
                            break;
                        // A group carries subtype GROUPING_CENTER, so its arguments are split and
                        // each one is parsed on its own. A next token with subtype 0, such as a
                        // NUMBER or INVALID, is stored as is.
                        if (functionParams.getTokenSubType() != CollectionToken.INVALID) {
                            List<String> parts = paramSplit(functionParams.getName());
                            for (String part : parts) {
                                Map<Integer, List<CollectionToken>> recursiveMap = getTokenValuesByType(part, tokenTypes);
                                mergeTokenMaps(tokenTypeMap, recursiveMap);
                            }
                        }
                        else {
                            addTokenTypeToMap(functionParams, functionParams.getTokenSubType(), tokenTypeMap, requestedTokenTypes);
                        }
                    }
                    break;
                case CollectionToken.GROUPING:
                    // Re-parses the group's inner text with a fresh parser and appends what it
                    // finds.
                    Map<Integer, List<CollectionToken>> recursiveMap = getTokenValuesByType(token.getName(), tokenTypes);
                    mergeTokenMaps(tokenTypeMap, recursiveMap);
                    break;
                default:
                    addTokenTypeToMap(token, token.getTokenSubType(), tokenTypeMap, requestedTokenTypes);
            }
        }
        return tokenTypeMap;
    }


    /**
     * Type codes run from 0 to 9 and subtype codes from 11 up, so both kinds of key share one map
     * without clashing. An operation, function or group token can land in two lists, one under its
     * type and one under its subtype.
     */
    private static void addTokenTypeToMap(CollectionToken token, int tokenSubType, Map<Integer, List<CollectionToken>> map, List<Integer> requestedTokenTypes) {
        int tokenType = token.getTokenType();
        if (requestedTokenTypes.contains(tokenType)) {
            if (!map.containsKey(tokenType)) {
                map.put(tokenType, new ArrayList<CollectionToken>());
            }
            map.get(tokenType).add(token);
        }
        if ((tokenType == CollectionToken.OPERATION
                || tokenType == CollectionToken.FUNCTION
                || tokenType == CollectionToken.GROUPING)
                && requestedTokenTypes.contains(tokenSubType)) {
            if (!map.containsKey(tokenSubType)) {
                map.put(tokenSubType, new ArrayList<CollectionToken>());
            }
            map.get(tokenSubType).add(token);
        }
    }


    /**
     * Appends lists key by key, keeping duplicates and the order in which recursion found them.
     */
    private static void mergeTokenMaps(Map<Integer, List<CollectionToken>> mergeTo, Map<Integer, List<CollectionToken>> mergeFrom) {
        for (Map.Entry<Integer, List<CollectionToken>> mapEntry : mergeFrom.entrySet()) {
            if (!mergeTo.containsKey(mapEntry.getKey())) {
                mergeTo.put(mapEntry.getKey(), new ArrayList<CollectionToken>());
            }
            mergeTo.get(mapEntry.getKey()).addAll(mergeFrom.get(mapEntry.getKey()));
        }
    }
}
