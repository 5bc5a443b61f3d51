/*
 * Estimates how wide a piece of text will be when drawn with one of the standard PDFBox Type 1
 * fonts, without asking the font itself. Nine static tables map a character to its width as a
 * fraction of the font size, and they are filled once in the static initializer. The package-level
 * getStringWidth picks a table by comparing the font against the PDType1Font constants, then hands
 * the text to a private overload. That overload splits the text on newlines, adds up each line's
 * character widths times the font size, and returns the widest line. Callers reach it through the
 * single instance from getInstance, which holds no state of its own.
 */
package com.fendenex.environet.evo.render;

import java.util.HashMap;
import java.util.Map;

import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.font.PDType1Font;

/**
 * Singleton that measures text. All data lives in static tables that are only written inside the
 * static block, so every caller through getInstance reads the same fixed widths. Results are in
 * the same unit as the fontSize passed in. For example, a fontSize of 12 in points gives a width
 * in points.
 */
public class RendererTextHelper {
    // Approximate character widths, as proportions of the font size, for the standard Type 1 fonts.

    private static final HashMap<Character, Double> widthTableForPDType1FontHelvetica = new HashMap<Character, Double>();
    /**
     * Used only when the font is the exact PDType1Font.HELVETICA_BOLD object. Many of its
     * lowercase entries are wider than the upright table's, so bold text measures longer.
     */
    private static final HashMap<Character, Double> widthTableForPDType1FontHelveticaBold = new HashMap<Character, Double>();
    /**
     * Selected for PDType1Font.HELVETICA_OBLIQUE. Its letter and digit entries carry the same
     * numbers as the upright Helvetica table.
     */
    private static final HashMap<Character, Double> widthTableForPDType1FontHelveticaOblique = new HashMap<Character, Double>();
    /**
     * Selected for PDType1Font.HELVETICA_BOLD_OBLIQUE. Its letter and digit entries carry the same
     * numbers as the Helvetica bold table.
     */
    private static final HashMap<Character, Double> widthTableForPDType1FontHelveticaBoldOblique = new HashMap<Character, Double>();
    /**
     * Selected for PDType1Font.TIMES_ROMAN. Most of its lowercase widths are narrower than
     * Helvetica's, so the same string usually measures shorter.
     */
    private static final HashMap<Character, Double> widthTableForPDType1FontTimesRoman = new HashMap<Character, Double>();
    /**
     * Selected for PDType1Font.TIMES_BOLD. It is the only table shown with entries of exactly
     * 1.000, for 'W' and '%'.
     */
    private static final HashMap<Character, Double> widthTableForPDType1FontTimesBold = new HashMap<Character, Double>();
    /**
     * Selected for PDType1Font.TIMES_ITALIC. Its arithmetic signs and angle brackets are wider
     * than in the other Times tables.
     */
    private static final HashMap<Character, Double> widthTableForPDType1FontTimesItalic = new HashMap<Character, Double>();
    /**
     * Selected for PDType1Font.TIMES_BOLD_ITALIC, and filled last among the proportional tables.
     */
    private static final HashMap<Character, Double> widthTableForPDType1FontTimesBoldItalic = new HashMap<Character, Double>();
    /**
     * Shared by the four Courier constants in the dispatch method, so changing an entry changes
     * the width for every Courier style at once.
     */
    private static final HashMap<Character, Double> widthTableForPDType1FontCourier = new HashMap<Character, Double>();
    /**
     * Never written in the static block, so every lookup returns null and each character counts as
     * 1.0 times fontSize. Any font that matches none of the constants lands here; at size 10,
     * "abc" measures 30.
     */
    private static final HashMap<Character, Double> widthTableForUnknown = new HashMap<Character, Double>();

    static {
        // Runs once during class initialization, before any code can call getInstance. The JVM's
        // class-initialization rules make these puts visible to every later reader. Each
        // proportional table shown here is given the printable ASCII characters from space to
        // tilde plus tab, which makes 96 puts per table. The Helvetica block, for example, gives
        // 26 lowercase letters, 26 capitals, 10 digits, 32 punctuation marks, space and tab.
        widthTableForPDType1FontHelvetica.put('a', 0.556);
        widthTableForPDType1FontHelvetica.put('b', 0.556);
        widthTableForPDType1FontHelvetica.put('c', 0.500);
        widthTableForPDType1FontHelvetica.put('d', 0.556);
        widthTableForPDType1FontHelvetica.put('e', 0.556);
        widthTableForPDType1FontHelvetica.put('f', 0.278);
        widthTableForPDType1FontHelvetica.put('g', 0.556);
        widthTableForPDType1FontHelvetica.put('h', 0.556);
        // 'i', 'j' and 'l' are the narrowest lowercase entries in this table at 0.222. At size 10,
        // "ill" measures 3 × 0.222 × 10 = 6.66.
        widthTableForPDType1FontHelvetica.put('i', 0.222);
        widthTableForPDType1FontHelvetica.put('j', 0.222);
        widthTableForPDType1FontHelvetica.put('k', 0.500);
        widthTableForPDType1FontHelvetica.put('l', 0.222);
        // 'm' at 0.833 is the widest lowercase entry in upright Helvetica. At size 12, "mm"
        // measures 2 × 0.833 × 12 = 19.992.
        widthTableForPDType1FontHelvetica.put('m', 0.833);
        widthTableForPDType1FontHelvetica.put('n', 0.556);
        widthTableForPDType1FontHelvetica.put('o', 0.556);
        widthTableForPDType1FontHelvetica.put('p', 0.556);
        widthTableForPDType1FontHelvetica.put('q', 0.556);
        widthTableForPDType1FontHelvetica.put('r', 0.333);
        widthTableForPDType1FontHelvetica.put('s', 0.500);
        widthTableForPDType1FontHelvetica.put('t', 0.278);
        widthTableForPDType1FontHelvetica.put('u', 0.556);
        widthTableForPDType1FontHelvetica.put('v', 0.500);
        widthTableForPDType1FontHelvetica.put('w', 0.722);
        widthTableForPDType1FontHelvetica.put('x', 0.500);
        widthTableForPDType1FontHelvetica.put('y', 0.500);
        widthTableForPDType1FontHelvetica.put('z', 0.500);
        // Capitals start here and are mostly wider than their lowercase forms. 'A' is 0.667
        // against 'a' at 0.556, so at size 10 "Aa" measures 6.67 + 5.56 = 12.23.
        widthTableForPDType1FontHelvetica.put('A', 0.667);
        widthTableForPDType1FontHelvetica.put('B', 0.667);
        widthTableForPDType1FontHelvetica.put('C', 0.722);
        widthTableForPDType1FontHelvetica.put('D', 0.722);
        widthTableForPDType1FontHelvetica.put('E', 0.667);
        widthTableForPDType1FontHelvetica.put('F', 0.611);
        widthTableForPDType1FontHelvetica.put('G', 0.778);
        widthTableForPDType1FontHelvetica.put('H', 0.722);
        // 'I' at 0.278 is the narrowest capital here. Text in capitals can therefore still vary
        // widely in width: at size 10, "IW" measures 2.78 + 9.44 = 12.22.
        widthTableForPDType1FontHelvetica.put('I', 0.278);
        widthTableForPDType1FontHelvetica.put('J', 0.500);
        widthTableForPDType1FontHelvetica.put('K', 0.667);
        widthTableForPDType1FontHelvetica.put('L', 0.556);
        widthTableForPDType1FontHelvetica.put('M', 0.833);
        widthTableForPDType1FontHelvetica.put('N', 0.722);
        widthTableForPDType1FontHelvetica.put('O', 0.778);
        widthTableForPDType1FontHelvetica.put('P', 0.667);
        widthTableForPDType1FontHelvetica.put('Q', 0.778);
        widthTableForPDType1FontHelvetica.put('R', 0.722);
        widthTableForPDType1FontHelvetica.put('S', 0.667);
        widthTableForPDType1FontHelvetica.put('T', 0.611);
        widthTableForPDType1FontHelvetica.put('U', 0.722);
        widthTableForPDType1FontHelvetica.put('V', 0.667);
        // 'W' at 0.944 is the widest capital letter in this table. A line of five Ws at size 10
        // measures 47.2.
        widthTableForPDType1FontHelvetica.put('W', 0.944);
        widthTableForPDType1FontHelvetica.put('X', 0.667);
        widthTableForPDType1FontHelvetica.put('Y', 0.667);
        widthTableForPDType1FontHelvetica.put('Z', 0.611);
        // All ten digits share 0.556, so numbers with the same count of digits measure the same.
        // At size 12, "1234" measures 4 × 0.556 × 12 = 26.688.
        widthTableForPDType1FontHelvetica.put('1', 0.556);
        widthTableForPDType1FontHelvetica.put('2', 0.556);
        widthTableForPDType1FontHelvetica.put('3', 0.556);
        widthTableForPDType1FontHelvetica.put('4', 0.556);
        widthTableForPDType1FontHelvetica.put('5', 0.556);
        widthTableForPDType1FontHelvetica.put('6', 0.556);
        widthTableForPDType1FontHelvetica.put('7', 0.556);
        widthTableForPDType1FontHelvetica.put('8', 0.556);
        widthTableForPDType1FontHelvetica.put('9', 0.556);
        widthTableForPDType1FontHelvetica.put('0', 0.556);
        // Punctuation entries begin here. They run from the narrow '|' at 0.260 up to '@'.
        widthTableForPDType1FontHelvetica.put('~', 0.584);
        widthTableForPDType1FontHelvetica.put('`', 0.333);
        widthTableForPDType1FontHelvetica.put('!', 0.278);
        // '@' at 1.015 is slightly more than one font size. It is the only entry in the upright
        // Helvetica table wider than the 1.0 used for characters missing from a table.
        widthTableForPDType1FontHelvetica.put('@', 1.015);
        widthTableForPDType1FontHelvetica.put('#', 0.556);
        widthTableForPDType1FontHelvetica.put('$', 0.556);
        widthTableForPDType1FontHelvetica.put('%', 0.889);
        widthTableForPDType1FontHelvetica.put('^', 0.469);
        widthTableForPDType1FontHelvetica.put('&', 0.667);
        widthTableForPDType1FontHelvetica.put('*', 0.389);
        widthTableForPDType1FontHelvetica.put('(', 0.333);
        widthTableForPDType1FontHelvetica.put(')', 0.333);
        // '_' and '-' differ here, 0.556 against 0.333, so at size 10 an underscore run is wider
        // than a hyphen run of the same length.
        widthTableForPDType1FontHelvetica.put('_', 0.556);
        widthTableForPDType1FontHelvetica.put('-', 0.333);
        widthTableForPDType1FontHelvetica.put('+', 0.584);
        widthTableForPDType1FontHelvetica.put('=', 0.584);
        widthTableForPDType1FontHelvetica.put('[', 0.278);
        widthTableForPDType1FontHelvetica.put(']', 0.278);
        widthTableForPDType1FontHelvetica.put('{', 0.334);
        widthTableForPDType1FontHelvetica.put('}', 0.334);
        // The Java literal '\\' is the single backslash character.
        widthTableForPDType1FontHelvetica.put('\\',0.278);
        widthTableForPDType1FontHelvetica.put('|', 0.260);
        widthTableForPDType1FontHelvetica.put(';', 0.278);
        widthTableForPDType1FontHelvetica.put(':', 0.278);
        widthTableForPDType1FontHelvetica.put('"', 0.191);
        // The Java literal '\'' is the apostrophe. It needs an escape inside single quotes, unlike
        // the double quote on the line before.
        widthTableForPDType1FontHelvetica.put('\'',0.355);
        widthTableForPDType1FontHelvetica.put('<', 0.584);
        widthTableForPDType1FontHelvetica.put(',', 0.278);
        widthTableForPDType1FontHelvetica.put('>', 0.584);
        widthTableForPDType1FontHelvetica.put('.', 0.278);
        widthTableForPDType1FontHelvetica.put('?', 0.556);
        widthTableForPDType1FontHelvetica.put('/', 0.278);
        // Space counts like any other char. Runs of spaces add 0.278 × fontSize each and are never
        // collapsed, so three spaces at size 10 add 8.34.
        widthTableForPDType1FontHelvetica.put(' ', 0.278);
        // A tab is measured as one fixed-width char and is not expanded to tab stops. At size 10,
        // "a\tb" measures 5.56 + 2.5 + 5.56 = 13.62.
        widthTableForPDType1FontHelvetica.put('\t', 0.25);


        // Helvetica bold widens many lowercase letters. At size 10, "bold" measures 6.11 + 6.11 +
        // 2.78 + 6.11 = 21.11 here, against 5.56 + 5.56 + 2.22 + 5.56 = 18.9 in the upright table.
        widthTableForPDType1FontHelveticaBold.put('a', 0.556);
        widthTableForPDType1FontHelveticaBold.put('b', 0.611);
        widthTableForPDType1FontHelveticaBold.put('c', 0.556);
        widthTableForPDType1FontHelveticaBold.put('d', 0.611);
        widthTableForPDType1FontHelveticaBold.put('e', 0.556);
        widthTableForPDType1FontHelveticaBold.put('f', 0.333);
        widthTableForPDType1FontHelveticaBold.put('g', 0.611);
        widthTableForPDType1FontHelveticaBold.put('h', 0.611);
        widthTableForPDType1FontHelveticaBold.put('i', 0.278);
        widthTableForPDType1FontHelveticaBold.put('j', 0.278);
        widthTableForPDType1FontHelveticaBold.put('k', 0.556);
        widthTableForPDType1FontHelveticaBold.put('l', 0.278);
        widthTableForPDType1FontHelveticaBold.put('m', 0.889);
        widthTableForPDType1FontHelveticaBold.put('n', 0.611);
        widthTableForPDType1FontHelveticaBold.put('o', 0.611);
        widthTableForPDType1FontHelveticaBold.put('p', 0.611);
        widthTableForPDType1FontHelveticaBold.put('q', 0.611);
        widthTableForPDType1FontHelveticaBold.put('r', 0.389);
        widthTableForPDType1FontHelveticaBold.put('s', 0.556);
        widthTableForPDType1FontHelveticaBold.put('t', 0.333);
        widthTableForPDType1FontHelveticaBold.put('u', 0.611);
        widthTableForPDType1FontHelveticaBold.put('v', 0.556);
        widthTableForPDType1FontHelveticaBold.put('w', 0.778);
        widthTableForPDType1FontHelveticaBold.put('x', 0.556);
        widthTableForPDType1FontHelveticaBold.put('y', 0.556);
        widthTableForPDType1FontHelveticaBold.put('z', 0.500);
        // Bold capitals from 'A' to 'D' are all 0.722. In the upright table 'A' and 'B' are 0.667,
        // so "AB" at size 10 measures 14.44 here against 13.34.
        widthTableForPDType1FontHelveticaBold.put('A', 0.722);
        widthTableForPDType1FontHelveticaBold.put('B', 0.722);
        widthTableForPDType1FontHelveticaBold.put('C', 0.722);
        widthTableForPDType1FontHelveticaBold.put('D', 0.722);
        widthTableForPDType1FontHelveticaBold.put('E', 0.667);
        widthTableForPDType1FontHelveticaBold.put('F', 0.611);
        widthTableForPDType1FontHelveticaBold.put('G', 0.778);
        widthTableForPDType1FontHelveticaBold.put('H', 0.722);
        widthTableForPDType1FontHelveticaBold.put('I', 0.278);
        widthTableForPDType1FontHelveticaBold.put('J', 0.556);
        widthTableForPDType1FontHelveticaBold.put('K', 0.722);
        widthTableForPDType1FontHelveticaBold.put('L', 0.611);
        widthTableForPDType1FontHelveticaBold.put('M', 0.833);
        widthTableForPDType1FontHelveticaBold.put('N', 0.722);
        widthTableForPDType1FontHelveticaBold.put('O', 0.778);
        widthTableForPDType1FontHelveticaBold.put('P', 0.667);
        widthTableForPDType1FontHelveticaBold.put('Q', 0.778);
        widthTableForPDType1FontHelveticaBold.put('R', 0.722);
        widthTableForPDType1FontHelveticaBold.put('S', 0.667);
        widthTableForPDType1FontHelveticaBold.put('T', 0.611);
        widthTableForPDType1FontHelveticaBold.put('U', 0.722);
        widthTableForPDType1FontHelveticaBold.put('V', 0.667);
        widthTableForPDType1FontHelveticaBold.put('W', 0.944);
        widthTableForPDType1FontHelveticaBold.put('X', 0.667);
        widthTableForPDType1FontHelveticaBold.put('Y', 0.667);
        widthTableForPDType1FontHelveticaBold.put('Z', 0.611);
        // Bold digits keep the same 0.556 as upright Helvetica. A column of numbers therefore
        // measures the same in either weight.
        widthTableForPDType1FontHelveticaBold.put('1', 0.556);
        widthTableForPDType1FontHelveticaBold.put('2', 0.556);
        widthTableForPDType1FontHelveticaBold.put('3', 0.556);
        widthTableForPDType1FontHelveticaBold.put('4', 0.556);
        widthTableForPDType1FontHelveticaBold.put('5', 0.556);
        widthTableForPDType1FontHelveticaBold.put('6', 0.556);
        widthTableForPDType1FontHelveticaBold.put('7', 0.556);
        widthTableForPDType1FontHelveticaBold.put('8', 0.556);
        widthTableForPDType1FontHelveticaBold.put('9', 0.556);
        widthTableForPDType1FontHelveticaBold.put('0', 0.556);
        widthTableForPDType1FontHelveticaBold.put('~', 0.584);
        widthTableForPDType1FontHelveticaBold.put('`', 0.333);
        widthTableForPDType1FontHelveticaBold.put('!', 0.333);
        // '@' is narrower in bold (0.975) than in upright Helvetica (1.015). This is one of the
        // few places where the bold table is the smaller of the two.
        widthTableForPDType1FontHelveticaBold.put('@', 0.975);
        widthTableForPDType1FontHelveticaBold.put('#', 0.556);
        widthTableForPDType1FontHelveticaBold.put('$', 0.556);
        widthTableForPDType1FontHelveticaBold.put('%', 0.889);
        widthTableForPDType1FontHelveticaBold.put('^', 0.584);
        widthTableForPDType1FontHelveticaBold.put('&', 0.722);
        widthTableForPDType1FontHelveticaBold.put('*', 0.389);
        widthTableForPDType1FontHelveticaBold.put('(', 0.333);
        widthTableForPDType1FontHelveticaBold.put(')', 0.333);
        widthTableForPDType1FontHelveticaBold.put('_', 0.556);
        widthTableForPDType1FontHelveticaBold.put('-', 0.333);
        widthTableForPDType1FontHelveticaBold.put('+', 0.584);
        widthTableForPDType1FontHelveticaBold.put('=', 0.584);
        widthTableForPDType1FontHelveticaBold.put('[', 0.333);
        widthTableForPDType1FontHelveticaBold.put(']', 0.333);
        widthTableForPDType1FontHelveticaBold.put('{', 0.389);
        widthTableForPDType1FontHelveticaBold.put('}', 0.389);
        widthTableForPDType1FontHelveticaBold.put('\\',0.278);
        widthTableForPDType1FontHelveticaBold.put('|', 0.280);
        widthTableForPDType1FontHelveticaBold.put(';', 0.333);
        widthTableForPDType1FontHelveticaBold.put(':', 0.333);
        widthTableForPDType1FontHelveticaBold.put('\'',0.238);
        widthTableForPDType1FontHelveticaBold.put('"', 0.474);
        widthTableForPDType1FontHelveticaBold.put('<', 0.584);
        widthTableForPDType1FontHelveticaBold.put(',', 0.278);
        widthTableForPDType1FontHelveticaBold.put('>', 0.584);
        widthTableForPDType1FontHelveticaBold.put('.', 0.278);
        widthTableForPDType1FontHelveticaBold.put('?', 0.611);
        widthTableForPDType1FontHelveticaBold.put('/', 0.278);
        widthTableForPDType1FontHelveticaBold.put(' ', 0.278);
        // The tab stays at 0.25 even in bold, where space is 0.278. A tab is therefore narrower
        // than a space in this table.
        widthTableForPDType1FontHelveticaBold.put('\t', 0.25);


        // Oblique Helvetica repeats the upright letter and digit values, so a slanted word
        // measures the same as the upright one. At size 10, "Hi" gives 7.22 + 2.22 = 9.44 in both.
        widthTableForPDType1FontHelveticaOblique.put('a', 0.556);
        widthTableForPDType1FontHelveticaOblique.put('b', 0.556);
        widthTableForPDType1FontHelveticaOblique.put('c', 0.500);
        widthTableForPDType1FontHelveticaOblique.put('d', 0.556);
        widthTableForPDType1FontHelveticaOblique.put('e', 0.556);
        widthTableForPDType1FontHelveticaOblique.put('f', 0.278);
        widthTableForPDType1FontHelveticaOblique.put('g', 0.556);
        widthTableForPDType1FontHelveticaOblique.put('h', 0.556);
        widthTableForPDType1FontHelveticaOblique.put('i', 0.222);
        widthTableForPDType1FontHelveticaOblique.put('j', 0.222);
        widthTableForPDType1FontHelveticaOblique.put('k', 0.500);
        widthTableForPDType1FontHelveticaOblique.put('l', 0.222);
        widthTableForPDType1FontHelveticaOblique.put('m', 0.833);
        widthTableForPDType1FontHelveticaOblique.put('n', 0.556);
        widthTableForPDType1FontHelveticaOblique.put('o', 0.556);
        widthTableForPDType1FontHelveticaOblique.put('p', 0.556);
        widthTableForPDType1FontHelveticaOblique.put('q', 0.556);
        widthTableForPDType1FontHelveticaOblique.put('r', 0.333);
        widthTableForPDType1FontHelveticaOblique.put('s', 0.500);
        widthTableForPDType1FontHelveticaOblique.put('t', 0.278);
        widthTableForPDType1FontHelveticaOblique.put('u', 0.556);
        widthTableForPDType1FontHelveticaOblique.put('v', 0.500);
        widthTableForPDType1FontHelveticaOblique.put('w', 0.722);
        widthTableForPDType1FontHelveticaOblique.put('x', 0.500);
        widthTableForPDType1FontHelveticaOblique.put('y', 0.500);
        widthTableForPDType1FontHelveticaOblique.put('z', 0.500);
        widthTableForPDType1FontHelveticaOblique.put('A', 0.667);
        widthTableForPDType1FontHelveticaOblique.put('B', 0.667);
        widthTableForPDType1FontHelveticaOblique.put('C', 0.722);
        widthTableForPDType1FontHelveticaOblique.put('D', 0.722);
        widthTableForPDType1FontHelveticaOblique.put('E', 0.667);
        widthTableForPDType1FontHelveticaOblique.put('F', 0.611);
        widthTableForPDType1FontHelveticaOblique.put('G', 0.778);
        widthTableForPDType1FontHelveticaOblique.put('H', 0.722);
        widthTableForPDType1FontHelveticaOblique.put('I', 0.278);
        widthTableForPDType1FontHelveticaOblique.put('J', 0.500);
        widthTableForPDType1FontHelveticaOblique.put('K', 0.667);
        widthTableForPDType1FontHelveticaOblique.put('L', 0.556);
        widthTableForPDType1FontHelveticaOblique.put('M', 0.833);
        widthTableForPDType1FontHelveticaOblique.put('N', 0.722);
        widthTableForPDType1FontHelveticaOblique.put('O', 0.778);
        widthTableForPDType1FontHelveticaOblique.put('P', 0.667);
        widthTableForPDType1FontHelveticaOblique.put('Q', 0.778);
        widthTableForPDType1FontHelveticaOblique.put('R', 0.722);
        widthTableForPDType1FontHelveticaOblique.put('S', 0.667);
        widthTableForPDType1FontHelveticaOblique.put('T', 0.611);
        widthTableForPDType1FontHelveticaOblique.put('U', 0.722);
        widthTableForPDType1FontHelveticaOblique.put('V', 0.667);
        widthTableForPDType1FontHelveticaOblique.put('W', 0.944);
        widthTableForPDType1FontHelveticaOblique.put('X', 0.667);
        widthTableForPDType1FontHelveticaOblique.put('Y', 0.667);
        widthTableForPDType1FontHelveticaOblique.put('Z', 0.611);
        widthTableForPDType1FontHelveticaOblique.put('1', 0.556);
        widthTableForPDType1FontHelveticaOblique.put('2', 0.556);
        widthTableForPDType1FontHelveticaOblique.put('3', 0.556);
        widthTableForPDType1FontHelveticaOblique.put('4', 0.556);
        widthTableForPDType1FontHelveticaOblique.put('5', 0.556);
        widthTableForPDType1FontHelveticaOblique.put('6', 0.556);
        widthTableForPDType1FontHelveticaOblique.put('7', 0.556);
        widthTableForPDType1FontHelveticaOblique.put('8', 0.556);
        widthTableForPDType1FontHelveticaOblique.put('9', 0.556);
        widthTableForPDType1FontHelveticaOblique.put('0', 0.556);
        // The symbol entries from here on match the upright table except for the two quote
        // characters below. Those carry the same two numbers with the keys swapped.
        widthTableForPDType1FontHelveticaOblique.put('~', 0.584);
        widthTableForPDType1FontHelveticaOblique.put('`', 0.333);
        widthTableForPDType1FontHelveticaOblique.put('!', 0.278);
        widthTableForPDType1FontHelveticaOblique.put('@', 1.015);
        widthTableForPDType1FontHelveticaOblique.put('#', 0.556);
        widthTableForPDType1FontHelveticaOblique.put('$', 0.556);
        widthTableForPDType1FontHelveticaOblique.put('%', 0.889);
        widthTableForPDType1FontHelveticaOblique.put('^', 0.469);
        widthTableForPDType1FontHelveticaOblique.put('&', 0.667);
        widthTableForPDType1FontHelveticaOblique.put('*', 0.389);
        widthTableForPDType1FontHelveticaOblique.put('(', 0.333);
        widthTableForPDType1FontHelveticaOblique.put(')', 0.333);
        widthTableForPDType1FontHelveticaOblique.put('_', 0.556);
        widthTableForPDType1FontHelveticaOblique.put('-', 0.333);
        widthTableForPDType1FontHelveticaOblique.put('+', 0.584);
        widthTableForPDType1FontHelveticaOblique.put('=', 0.584);
        widthTableForPDType1FontHelveticaOblique.put('[', 0.278);
        widthTableForPDType1FontHelveticaOblique.put(']', 0.278);
        widthTableForPDType1FontHelveticaOblique.put('{', 0.334);
        widthTableForPDType1FontHelveticaOblique.put('}', 0.334);
        widthTableForPDType1FontHelveticaOblique.put('\\',0.278);
        widthTableForPDType1FontHelveticaOblique.put('|', 0.260);
        widthTableForPDType1FontHelveticaOblique.put(';', 0.278);
        widthTableForPDType1FontHelveticaOblique.put(':', 0.278);
        widthTableForPDType1FontHelveticaOblique.put('\'',0.191);
        widthTableForPDType1FontHelveticaOblique.put('"', 0.355);
        widthTableForPDType1FontHelveticaOblique.put('<', 0.584);
        widthTableForPDType1FontHelveticaOblique.put(',', 0.278);
        widthTableForPDType1FontHelveticaOblique.put('>', 0.584);
        widthTableForPDType1FontHelveticaOblique.put('.', 0.278);
        widthTableForPDType1FontHelveticaOblique.put('?', 0.556);
        widthTableForPDType1FontHelveticaOblique.put('/', 0.278);
        widthTableForPDType1FontHelveticaOblique.put(' ', 0.278);
        widthTableForPDType1FontHelveticaOblique.put('\t', 0.25);


        // Bold oblique repeats the Helvetica bold letter widths. At size 10, "bold" measures 21.11
        // here, the same as in the bold table.
        widthTableForPDType1FontHelveticaBoldOblique.put('a', 0.556);
        widthTableForPDType1FontHelveticaBoldOblique.put('b', 0.611);
        widthTableForPDType1FontHelveticaBoldOblique.put('c', 0.556);
        widthTableForPDType1FontHelveticaBoldOblique.put('d', 0.611);
        widthTableForPDType1FontHelveticaBoldOblique.put('e', 0.556);
        widthTableForPDType1FontHelveticaBoldOblique.put('f', 0.333);
        widthTableForPDType1FontHelveticaBoldOblique.put('g', 0.611);
        widthTableForPDType1FontHelveticaBoldOblique.put('h', 0.611);
        widthTableForPDType1FontHelveticaBoldOblique.put('i', 0.278);
        widthTableForPDType1FontHelveticaBoldOblique.put('j', 0.278);
        widthTableForPDType1FontHelveticaBoldOblique.put('k', 0.556);
        widthTableForPDType1FontHelveticaBoldOblique.put('l', 0.278);
        widthTableForPDType1FontHelveticaBoldOblique.put('m', 0.889);
        widthTableForPDType1FontHelveticaBoldOblique.put('n', 0.611);
        widthTableForPDType1FontHelveticaBoldOblique.put('o', 0.611);
        widthTableForPDType1FontHelveticaBoldOblique.put('p', 0.611);
        widthTableForPDType1FontHelveticaBoldOblique.put('q', 0.611);
        widthTableForPDType1FontHelveticaBoldOblique.put('r', 0.389);
        widthTableForPDType1FontHelveticaBoldOblique.put('s', 0.556);
        widthTableForPDType1FontHelveticaBoldOblique.put('t', 0.333);
        widthTableForPDType1FontHelveticaBoldOblique.put('u', 0.611);
        widthTableForPDType1FontHelveticaBoldOblique.put('v', 0.556);
        widthTableForPDType1FontHelveticaBoldOblique.put('w', 0.778);
        widthTableForPDType1FontHelveticaBoldOblique.put('x', 0.556);
        widthTableForPDType1FontHelveticaBoldOblique.put('y', 0.556);
        widthTableForPDType1FontHelveticaBoldOblique.put('z', 0.500);
        widthTableForPDType1FontHelveticaBoldOblique.put('A', 0.722);
        widthTableForPDType1FontHelveticaBoldOblique.put('B', 0.722);
        widthTableForPDType1FontHelveticaBoldOblique.put('C', 0.722);
        widthTableForPDType1FontHelveticaBoldOblique.put('D', 0.722);
        widthTableForPDType1FontHelveticaBoldOblique.put('E', 0.667);
        widthTableForPDType1FontHelveticaBoldOblique.put('F', 0.611);
        widthTableForPDType1FontHelveticaBoldOblique.put('G', 0.778);
        widthTableForPDType1FontHelveticaBoldOblique.put('H', 0.722);
        widthTableForPDType1FontHelveticaBoldOblique.put('I', 0.278);
        widthTableForPDType1FontHelveticaBoldOblique.put('J', 0.556);
        widthTableForPDType1FontHelveticaBoldOblique.put('K', 0.722);
        widthTableForPDType1FontHelveticaBoldOblique.put('L', 0.611);
        widthTableForPDType1FontHelveticaBoldOblique.put('M', 0.833);
        widthTableForPDType1FontHelveticaBoldOblique.put('N', 0.722);
        widthTableForPDType1FontHelveticaBoldOblique.put('O', 0.778);
        widthTableForPDType1FontHelveticaBoldOblique.put('P', 0.667);
        widthTableForPDType1FontHelveticaBoldOblique.put('Q', 0.778);
        widthTableForPDType1FontHelveticaBoldOblique.put('R', 0.722);
        widthTableForPDType1FontHelveticaBoldOblique.put('S', 0.667);
        widthTableForPDType1FontHelveticaBoldOblique.put('T', 0.611);
        widthTableForPDType1FontHelveticaBoldOblique.put('U', 0.722);
        widthTableForPDType1FontHelveticaBoldOblique.put('V', 0.667);
        widthTableForPDType1FontHelveticaBoldOblique.put('W', 0.944);
        widthTableForPDType1FontHelveticaBoldOblique.put('X', 0.667);
        widthTableForPDType1FontHelveticaBoldOblique.put('Y', 0.667);
        widthTableForPDType1FontHelveticaBoldOblique.put('Z', 0.611);
        widthTableForPDType1FontHelveticaBoldOblique.put('1', 0.556);
        widthTableForPDType1FontHelveticaBoldOblique.put('2', 0.556);
        widthTableForPDType1FontHelveticaBoldOblique.put('3', 0.556);
        widthTableForPDType1FontHelveticaBoldOblique.put('4', 0.556);
        widthTableForPDType1FontHelveticaBoldOblique.put('5', 0.556);
        widthTableForPDType1FontHelveticaBoldOblique.put('6', 0.556);
        widthTableForPDType1FontHelveticaBoldOblique.put('7', 0.556);
        widthTableForPDType1FontHelveticaBoldOblique.put('8', 0.556);
        widthTableForPDType1FontHelveticaBoldOblique.put('9', 0.556);
        widthTableForPDType1FontHelveticaBoldOblique.put('0', 0.556);
        widthTableForPDType1FontHelveticaBoldOblique.put('~', 0.584);
        widthTableForPDType1FontHelveticaBoldOblique.put('`', 0.333);
        widthTableForPDType1FontHelveticaBoldOblique.put('!', 0.333);
        // '@' is 0.975, the same as in Helvetica bold and below the 1.0 fallback.
        widthTableForPDType1FontHelveticaBoldOblique.put('@', 0.975);
        widthTableForPDType1FontHelveticaBoldOblique.put('#', 0.556);
        widthTableForPDType1FontHelveticaBoldOblique.put('$', 0.556);
        widthTableForPDType1FontHelveticaBoldOblique.put('%', 0.889);
        widthTableForPDType1FontHelveticaBoldOblique.put('^', 0.584);
        widthTableForPDType1FontHelveticaBoldOblique.put('&', 0.722);
        widthTableForPDType1FontHelveticaBoldOblique.put('*', 0.389);
        widthTableForPDType1FontHelveticaBoldOblique.put('(', 0.333);
        widthTableForPDType1FontHelveticaBoldOblique.put(')', 0.333);
        widthTableForPDType1FontHelveticaBoldOblique.put('_', 0.556);
        widthTableForPDType1FontHelveticaBoldOblique.put('-', 0.333);
        widthTableForPDType1FontHelveticaBoldOblique.put('+', 0.584);
        widthTableForPDType1FontHelveticaBoldOblique.put('=', 0.584);
        widthTableForPDType1FontHelveticaBoldOblique.put('[', 0.333);
        widthTableForPDType1FontHelveticaBoldOblique.put(']', 0.333);
        widthTableForPDType1FontHelveticaBoldOblique.put('{', 0.389);
        widthTableForPDType1FontHelveticaBoldOblique.put('}', 0.389);
        widthTableForPDType1FontHelveticaBoldOblique.put('\\',0.278);
        widthTableForPDType1FontHelveticaBoldOblique.put('|', 0.280);
        widthTableForPDType1FontHelveticaBoldOblique.put(';', 0.333);
        widthTableForPDType1FontHelveticaBoldOblique.put(':', 0.333);
        widthTableForPDType1FontHelveticaBoldOblique.put('\'',0.238);
        widthTableForPDType1FontHelveticaBoldOblique.put('"', 0.474);
        widthTableForPDType1FontHelveticaBoldOblique.put('<', 0.584);
        widthTableForPDType1FontHelveticaBoldOblique.put(',', 0.278);
        widthTableForPDType1FontHelveticaBoldOblique.put('>', 0.584);
        widthTableForPDType1FontHelveticaBoldOblique.put('.', 0.278);
        widthTableForPDType1FontHelveticaBoldOblique.put('?', 0.611);
        widthTableForPDType1FontHelveticaBoldOblique.put('/', 0.278);
        widthTableForPDType1FontHelveticaBoldOblique.put(' ', 0.278);
        // The tab is again 0.25, one of the 96 puts into this table.
        widthTableForPDType1FontHelveticaBoldOblique.put('\t', 0.25);

        // Times Roman starts here. At size 10, "Hello" measures 7.22 + 4.44 + 2.78 + 2.78 + 5.0 =
        // 22.22, against 22.78 with the upright Helvetica table.
        widthTableForPDType1FontTimesRoman.put('a', 0.444);
        widthTableForPDType1FontTimesRoman.put('b', 0.500);
        widthTableForPDType1FontTimesRoman.put('c', 0.444);
        widthTableForPDType1FontTimesRoman.put('d', 0.500);
        widthTableForPDType1FontTimesRoman.put('e', 0.444);
        widthTableForPDType1FontTimesRoman.put('f', 0.333);
        widthTableForPDType1FontTimesRoman.put('g', 0.500);
        widthTableForPDType1FontTimesRoman.put('h', 0.500);
        widthTableForPDType1FontTimesRoman.put('i', 0.278);
        widthTableForPDType1FontTimesRoman.put('j', 0.278);
        widthTableForPDType1FontTimesRoman.put('k', 0.500);
        widthTableForPDType1FontTimesRoman.put('l', 0.278);
        // 'm' at 0.778 is the widest lowercase entry in Times Roman, below Helvetica's 0.833.
        widthTableForPDType1FontTimesRoman.put('m', 0.778);
        widthTableForPDType1FontTimesRoman.put('n', 0.500);
        widthTableForPDType1FontTimesRoman.put('o', 0.500);
        widthTableForPDType1FontTimesRoman.put('p', 0.500);
        widthTableForPDType1FontTimesRoman.put('q', 0.500);
        widthTableForPDType1FontTimesRoman.put('r', 0.333);
        widthTableForPDType1FontTimesRoman.put('s', 0.389);
        widthTableForPDType1FontTimesRoman.put('t', 0.278);
        widthTableForPDType1FontTimesRoman.put('u', 0.500);
        widthTableForPDType1FontTimesRoman.put('v', 0.500);
        widthTableForPDType1FontTimesRoman.put('w', 0.722);
        widthTableForPDType1FontTimesRoman.put('x', 0.500);
        widthTableForPDType1FontTimesRoman.put('y', 0.500);
        widthTableForPDType1FontTimesRoman.put('z', 0.444);
        widthTableForPDType1FontTimesRoman.put('A', 0.722);
        widthTableForPDType1FontTimesRoman.put('B', 0.667);
        widthTableForPDType1FontTimesRoman.put('C', 0.667);
        widthTableForPDType1FontTimesRoman.put('D', 0.722);
        widthTableForPDType1FontTimesRoman.put('E', 0.611);
        widthTableForPDType1FontTimesRoman.put('F', 0.556);
        widthTableForPDType1FontTimesRoman.put('G', 0.722);
        widthTableForPDType1FontTimesRoman.put('H', 0.722);
        widthTableForPDType1FontTimesRoman.put('I', 0.333);
        widthTableForPDType1FontTimesRoman.put('J', 0.389);
        widthTableForPDType1FontTimesRoman.put('K', 0.722);
        widthTableForPDType1FontTimesRoman.put('L', 0.611);
        // 'M' at 0.889 and 'W' at 0.944 are the widest capitals in Times Roman. At size 10, "MW"
        // measures 18.33.
        widthTableForPDType1FontTimesRoman.put('M', 0.889);
        widthTableForPDType1FontTimesRoman.put('N', 0.722);
        widthTableForPDType1FontTimesRoman.put('O', 0.722);
        widthTableForPDType1FontTimesRoman.put('P', 0.556);
        widthTableForPDType1FontTimesRoman.put('Q', 0.722);
        widthTableForPDType1FontTimesRoman.put('R', 0.667);
        widthTableForPDType1FontTimesRoman.put('S', 0.556);
        widthTableForPDType1FontTimesRoman.put('T', 0.611);
        widthTableForPDType1FontTimesRoman.put('U', 0.722);
        widthTableForPDType1FontTimesRoman.put('V', 0.722);
        widthTableForPDType1FontTimesRoman.put('W', 0.944);
        widthTableForPDType1FontTimesRoman.put('X', 0.722);
        widthTableForPDType1FontTimesRoman.put('Y', 0.722);
        widthTableForPDType1FontTimesRoman.put('Z', 0.611);
        // Times Roman digits are all 0.500. At size 12, "1234" measures 24.0, which is narrower
        // than the 26.688 Helvetica gives.
        widthTableForPDType1FontTimesRoman.put('1', 0.500);
        widthTableForPDType1FontTimesRoman.put('2', 0.500);
        widthTableForPDType1FontTimesRoman.put('3', 0.500);
        widthTableForPDType1FontTimesRoman.put('4', 0.500);
        widthTableForPDType1FontTimesRoman.put('5', 0.500);
        widthTableForPDType1FontTimesRoman.put('6', 0.500);
        widthTableForPDType1FontTimesRoman.put('7', 0.500);
        widthTableForPDType1FontTimesRoman.put('8', 0.500);
        widthTableForPDType1FontTimesRoman.put('9', 0.500);
        widthTableForPDType1FontTimesRoman.put('0', 0.500);
        widthTableForPDType1FontTimesRoman.put('~', 0.541);
        widthTableForPDType1FontTimesRoman.put('`', 0.333);
        widthTableForPDType1FontTimesRoman.put('!', 0.333);
        widthTableForPDType1FontTimesRoman.put('@', 0.921);
        widthTableForPDType1FontTimesRoman.put('#', 0.500);
        widthTableForPDType1FontTimesRoman.put('$', 0.500);
        widthTableForPDType1FontTimesRoman.put('%', 0.833);
        widthTableForPDType1FontTimesRoman.put('^', 0.469);
        widthTableForPDType1FontTimesRoman.put('&', 0.778);
        widthTableForPDType1FontTimesRoman.put('*', 0.500);
        widthTableForPDType1FontTimesRoman.put('(', 0.333);
        widthTableForPDType1FontTimesRoman.put(')', 0.333);
        widthTableForPDType1FontTimesRoman.put('_', 0.500);
        widthTableForPDType1FontTimesRoman.put('-', 0.333);
        widthTableForPDType1FontTimesRoman.put('+', 0.564);
        widthTableForPDType1FontTimesRoman.put('=', 0.564);
        widthTableForPDType1FontTimesRoman.put('[', 0.333);
        widthTableForPDType1FontTimesRoman.put(']', 0.333);
        widthTableForPDType1FontTimesRoman.put('{', 0.480);
        widthTableForPDType1FontTimesRoman.put('}', 0.480);
        widthTableForPDType1FontTimesRoman.put('\\',0.278);
        // '|' at 0.200 is the narrowest entry in the Times Roman table, so a run of bars measures
        // far less than the same count of letters.
        widthTableForPDType1FontTimesRoman.put('|', 0.200);
        widthTableForPDType1FontTimesRoman.put(';', 0.278);
        widthTableForPDType1FontTimesRoman.put(':', 0.278);
        widthTableForPDType1FontTimesRoman.put('"', 0.180);
        widthTableForPDType1FontTimesRoman.put('\'',0.408);
        widthTableForPDType1FontTimesRoman.put('<', 0.564);
        // Comma and period are both 0.250, the same as the space and tab further down.
        widthTableForPDType1FontTimesRoman.put(',', 0.250);
        widthTableForPDType1FontTimesRoman.put('>', 0.564);
        widthTableForPDType1FontTimesRoman.put('.', 0.250);
        widthTableForPDType1FontTimesRoman.put('?', 0.444);
        widthTableForPDType1FontTimesRoman.put('/', 0.278);
        // Space is 0.250 here, narrower than the 0.278 used by every Helvetica table. The same
        // sentence therefore measures shorter per word gap in Times.
        widthTableForPDType1FontTimesRoman.put(' ', 0.250);
        // The tab equals the space in Times Roman, so swapping one for the other leaves the
        // measured width unchanged.
        widthTableForPDType1FontTimesRoman.put('\t', 0.25);


        // Times Bold starts here. Its lowercase is generally wider than Times Roman's: at size 10,
        // "bad" measures 5.56 + 5.0 + 5.56 = 16.12 here, against 5.0 + 4.44 + 5.0 = 14.44.
        widthTableForPDType1FontTimesBold.put('a', 0.500);
        widthTableForPDType1FontTimesBold.put('b', 0.556);
        widthTableForPDType1FontTimesBold.put('c', 0.444);
        widthTableForPDType1FontTimesBold.put('d', 0.556);
        widthTableForPDType1FontTimesBold.put('e', 0.444);
        widthTableForPDType1FontTimesBold.put('f', 0.333);
        widthTableForPDType1FontTimesBold.put('g', 0.500);
        widthTableForPDType1FontTimesBold.put('h', 0.556);
        widthTableForPDType1FontTimesBold.put('i', 0.278);
        widthTableForPDType1FontTimesBold.put('j', 0.333);
        widthTableForPDType1FontTimesBold.put('k', 0.556);
        widthTableForPDType1FontTimesBold.put('l', 0.278);
        widthTableForPDType1FontTimesBold.put('m', 0.833);
        widthTableForPDType1FontTimesBold.put('n', 0.556);
        widthTableForPDType1FontTimesBold.put('o', 0.500);
        widthTableForPDType1FontTimesBold.put('p', 0.556);
        widthTableForPDType1FontTimesBold.put('q', 0.556);
        widthTableForPDType1FontTimesBold.put('r', 0.444);
        widthTableForPDType1FontTimesBold.put('s', 0.389);
        widthTableForPDType1FontTimesBold.put('t', 0.333);
        widthTableForPDType1FontTimesBold.put('u', 0.556);
        widthTableForPDType1FontTimesBold.put('v', 0.500);
        widthTableForPDType1FontTimesBold.put('w', 0.722);
        widthTableForPDType1FontTimesBold.put('x', 0.500);
        widthTableForPDType1FontTimesBold.put('y', 0.500);
        widthTableForPDType1FontTimesBold.put('z', 0.444);
        widthTableForPDType1FontTimesBold.put('A', 0.722);
        widthTableForPDType1FontTimesBold.put('B', 0.667);
        widthTableForPDType1FontTimesBold.put('C', 0.722);
        widthTableForPDType1FontTimesBold.put('D', 0.722);
        widthTableForPDType1FontTimesBold.put('E', 0.667);
        widthTableForPDType1FontTimesBold.put('F', 0.611);
        widthTableForPDType1FontTimesBold.put('G', 0.778);
        widthTableForPDType1FontTimesBold.put('H', 0.778);
        widthTableForPDType1FontTimesBold.put('I', 0.389);
        widthTableForPDType1FontTimesBold.put('J', 0.500);
        widthTableForPDType1FontTimesBold.put('K', 0.778);
        widthTableForPDType1FontTimesBold.put('L', 0.667);
        widthTableForPDType1FontTimesBold.put('M', 0.944);
        widthTableForPDType1FontTimesBold.put('N', 0.722);
        widthTableForPDType1FontTimesBold.put('O', 0.778);
        widthTableForPDType1FontTimesBold.put('P', 0.611);
        widthTableForPDType1FontTimesBold.put('Q', 0.778);
        widthTableForPDType1FontTimesBold.put('R', 0.722);
        widthTableForPDType1FontTimesBold.put('S', 0.556);
        widthTableForPDType1FontTimesBold.put('T', 0.667);
        widthTableForPDType1FontTimesBold.put('U', 0.722);
        widthTableForPDType1FontTimesBold.put('V', 0.722);
        // 'W' at exactly 1.000 measures the same as an unknown character. At size 10 it adds 10.
        widthTableForPDType1FontTimesBold.put('W', 1.000);
        widthTableForPDType1FontTimesBold.put('X', 0.722);
        widthTableForPDType1FontTimesBold.put('Y', 0.722);
        widthTableForPDType1FontTimesBold.put('Z', 0.667);
        widthTableForPDType1FontTimesBold.put('1', 0.500);
        widthTableForPDType1FontTimesBold.put('2', 0.500);
        widthTableForPDType1FontTimesBold.put('3', 0.500);
        widthTableForPDType1FontTimesBold.put('4', 0.500);
        widthTableForPDType1FontTimesBold.put('5', 0.500);
        widthTableForPDType1FontTimesBold.put('6', 0.500);
        widthTableForPDType1FontTimesBold.put('7', 0.500);
        widthTableForPDType1FontTimesBold.put('8', 0.500);
        widthTableForPDType1FontTimesBold.put('9', 0.500);
        widthTableForPDType1FontTimesBold.put('0', 0.500);
        widthTableForPDType1FontTimesBold.put('~', 0.520);
        widthTableForPDType1FontTimesBold.put('`', 0.333);
        widthTableForPDType1FontTimesBold.put('!', 0.333);
        widthTableForPDType1FontTimesBold.put('@', 0.930);
        widthTableForPDType1FontTimesBold.put('#', 0.500);
        widthTableForPDType1FontTimesBold.put('$', 0.500);
        // '%' is also 1.000 here, wider than the 0.833 used for it in Times Roman.
        widthTableForPDType1FontTimesBold.put('%', 1.000);
        widthTableForPDType1FontTimesBold.put('^', 0.581);
        widthTableForPDType1FontTimesBold.put('&', 0.833);
        widthTableForPDType1FontTimesBold.put('*', 0.500);
        widthTableForPDType1FontTimesBold.put('(', 0.333);
        widthTableForPDType1FontTimesBold.put(')', 0.333);
        widthTableForPDType1FontTimesBold.put('_', 0.500);
        widthTableForPDType1FontTimesBold.put('-', 0.333);
        widthTableForPDType1FontTimesBold.put('+', 0.570);
        widthTableForPDType1FontTimesBold.put('=', 0.570);
        widthTableForPDType1FontTimesBold.put('[', 0.333);
        widthTableForPDType1FontTimesBold.put(']', 0.333);
        widthTableForPDType1FontTimesBold.put('{', 0.394);
        widthTableForPDType1FontTimesBold.put('}', 0.394);
        widthTableForPDType1FontTimesBold.put('\\',0.278);
        widthTableForPDType1FontTimesBold.put('|', 0.220);
        widthTableForPDType1FontTimesBold.put(';', 0.333);
        widthTableForPDType1FontTimesBold.put(':', 0.333);
        widthTableForPDType1FontTimesBold.put('\'',0.278);
        // The double quote at 0.555 is wider than the apostrophe at 0.278 in this table.
        widthTableForPDType1FontTimesBold.put('"', 0.555);
        widthTableForPDType1FontTimesBold.put('<', 0.570);
        widthTableForPDType1FontTimesBold.put(',', 0.250);
        widthTableForPDType1FontTimesBold.put('>', 0.570);
        widthTableForPDType1FontTimesBold.put('.', 0.250);
        widthTableForPDType1FontTimesBold.put('?', 0.500);
        widthTableForPDType1FontTimesBold.put('/', 0.278);
        widthTableForPDType1FontTimesBold.put(' ', 0.250);
        // The tab is 0.25, matching the Times Bold space on the line before.
        widthTableForPDType1FontTimesBold.put('\t', 0.25);


        // Times Italic starts here, with several lowercase entries narrower than Times Roman. At
        // size 10, "vwx" measures 4.44 + 6.67 + 4.44 = 15.55 here, against 17.22 in Times Roman.
        widthTableForPDType1FontTimesItalic.put('a', 0.500);
        widthTableForPDType1FontTimesItalic.put('b', 0.500);
        widthTableForPDType1FontTimesItalic.put('c', 0.444);
        widthTableForPDType1FontTimesItalic.put('d', 0.500);
        widthTableForPDType1FontTimesItalic.put('e', 0.444);
        widthTableForPDType1FontTimesItalic.put('f', 0.278);
        widthTableForPDType1FontTimesItalic.put('g', 0.500);
        widthTableForPDType1FontTimesItalic.put('h', 0.500);
        widthTableForPDType1FontTimesItalic.put('i', 0.278);
        widthTableForPDType1FontTimesItalic.put('j', 0.278);
        widthTableForPDType1FontTimesItalic.put('k', 0.444);
        widthTableForPDType1FontTimesItalic.put('l', 0.278);
        widthTableForPDType1FontTimesItalic.put('m', 0.722);
        widthTableForPDType1FontTimesItalic.put('n', 0.500);
        widthTableForPDType1FontTimesItalic.put('o', 0.500);
        widthTableForPDType1FontTimesItalic.put('p', 0.500);
        widthTableForPDType1FontTimesItalic.put('q', 0.500);
        widthTableForPDType1FontTimesItalic.put('r', 0.389);
        widthTableForPDType1FontTimesItalic.put('s', 0.389);
        widthTableForPDType1FontTimesItalic.put('t', 0.278);
        widthTableForPDType1FontTimesItalic.put('u', 0.500);
        widthTableForPDType1FontTimesItalic.put('v', 0.444);
        widthTableForPDType1FontTimesItalic.put('w', 0.667);
        widthTableForPDType1FontTimesItalic.put('x', 0.444);
        widthTableForPDType1FontTimesItalic.put('y', 0.444);
        widthTableForPDType1FontTimesItalic.put('z', 0.389);
        widthTableForPDType1FontTimesItalic.put('A', 0.611);
        widthTableForPDType1FontTimesItalic.put('B', 0.611);
        widthTableForPDType1FontTimesItalic.put('C', 0.667);
        widthTableForPDType1FontTimesItalic.put('D', 0.722);
        widthTableForPDType1FontTimesItalic.put('E', 0.611);
        widthTableForPDType1FontTimesItalic.put('F', 0.611);
        widthTableForPDType1FontTimesItalic.put('G', 0.722);
        widthTableForPDType1FontTimesItalic.put('H', 0.722);
        widthTableForPDType1FontTimesItalic.put('I', 0.333);
        widthTableForPDType1FontTimesItalic.put('J', 0.444);
        widthTableForPDType1FontTimesItalic.put('K', 0.667);
        widthTableForPDType1FontTimesItalic.put('L', 0.556);
        widthTableForPDType1FontTimesItalic.put('M', 0.833);
        widthTableForPDType1FontTimesItalic.put('N', 0.667);
        widthTableForPDType1FontTimesItalic.put('O', 0.722);
        widthTableForPDType1FontTimesItalic.put('P', 0.611);
        widthTableForPDType1FontTimesItalic.put('Q', 0.722);
        widthTableForPDType1FontTimesItalic.put('R', 0.611);
        widthTableForPDType1FontTimesItalic.put('S', 0.500);
        widthTableForPDType1FontTimesItalic.put('T', 0.556);
        widthTableForPDType1FontTimesItalic.put('U', 0.722);
        widthTableForPDType1FontTimesItalic.put('V', 0.611);
        // 'W' at 0.833 is notably narrower than in the other Times tables, which use 0.944 and
        // 1.000.
        widthTableForPDType1FontTimesItalic.put('W', 0.833);
        widthTableForPDType1FontTimesItalic.put('X', 0.611);
        widthTableForPDType1FontTimesItalic.put('Y', 0.556);
        widthTableForPDType1FontTimesItalic.put('Z', 0.556);
        widthTableForPDType1FontTimesItalic.put('1', 0.500);
        widthTableForPDType1FontTimesItalic.put('2', 0.500);
        widthTableForPDType1FontTimesItalic.put('3', 0.500);
        widthTableForPDType1FontTimesItalic.put('4', 0.500);
        widthTableForPDType1FontTimesItalic.put('5', 0.500);
        widthTableForPDType1FontTimesItalic.put('6', 0.500);
        widthTableForPDType1FontTimesItalic.put('7', 0.500);
        widthTableForPDType1FontTimesItalic.put('8', 0.500);
        widthTableForPDType1FontTimesItalic.put('9', 0.500);
        widthTableForPDType1FontTimesItalic.put('0', 0.500);
        widthTableForPDType1FontTimesItalic.put('~', 0.541);
        widthTableForPDType1FontTimesItalic.put('`', 0.333);
        widthTableForPDType1FontTimesItalic.put('!', 0.333);
        widthTableForPDType1FontTimesItalic.put('@', 0.920);
        widthTableForPDType1FontTimesItalic.put('#', 0.500);
        widthTableForPDType1FontTimesItalic.put('$', 0.500);
        widthTableForPDType1FontTimesItalic.put('%', 0.833);
        widthTableForPDType1FontTimesItalic.put('^', 0.422);
        widthTableForPDType1FontTimesItalic.put('&', 0.778);
        widthTableForPDType1FontTimesItalic.put('*', 0.500);
        widthTableForPDType1FontTimesItalic.put('(', 0.333);
        widthTableForPDType1FontTimesItalic.put(')', 0.333);
        widthTableForPDType1FontTimesItalic.put('_', 0.500);
        widthTableForPDType1FontTimesItalic.put('-', 0.333);
        // '+', '=', '<' and '>' are all 0.675 in this table. At size 10, "a+b" measures 5.0 + 6.75
        // + 5.0 = 16.75.
        widthTableForPDType1FontTimesItalic.put('+', 0.675);
        widthTableForPDType1FontTimesItalic.put('=', 0.675);
        widthTableForPDType1FontTimesItalic.put('[', 0.389);
        widthTableForPDType1FontTimesItalic.put(']', 0.389);
        widthTableForPDType1FontTimesItalic.put('{', 0.400);
        widthTableForPDType1FontTimesItalic.put('}', 0.400);
        widthTableForPDType1FontTimesItalic.put('\\',0.278);
        widthTableForPDType1FontTimesItalic.put('|', 0.275);
        widthTableForPDType1FontTimesItalic.put(';', 0.333);
        widthTableForPDType1FontTimesItalic.put(':', 0.333);
        widthTableForPDType1FontTimesItalic.put('\'',0.214);
        widthTableForPDType1FontTimesItalic.put('"', 0.420);
        widthTableForPDType1FontTimesItalic.put('<', 0.675);
        widthTableForPDType1FontTimesItalic.put(',', 0.250);
        widthTableForPDType1FontTimesItalic.put('>', 0.675);
        widthTableForPDType1FontTimesItalic.put('.', 0.250);
        widthTableForPDType1FontTimesItalic.put('?', 0.500);
        widthTableForPDType1FontTimesItalic.put('/', 0.278);
        widthTableForPDType1FontTimesItalic.put(' ', 0.250);
        // The tab is 0.25, matching the Times Italic space.
        widthTableForPDType1FontTimesItalic.put('\t', 0.25);


        // Times Bold Italic starts here. Its lowercase sits between Times Italic and Times Bold:
        // 'h', 'n' and 'u' take the bold 0.556, while 'v', 'w' and 'y' keep italic-like values.
        widthTableForPDType1FontTimesBoldItalic.put('a', 0.500);
        widthTableForPDType1FontTimesBoldItalic.put('b', 0.500);
        widthTableForPDType1FontTimesBoldItalic.put('c', 0.444);
        widthTableForPDType1FontTimesBoldItalic.put('d', 0.500);
        widthTableForPDType1FontTimesBoldItalic.put('e', 0.444);
        widthTableForPDType1FontTimesBoldItalic.put('f', 0.333);
        widthTableForPDType1FontTimesBoldItalic.put('g', 0.500);
        widthTableForPDType1FontTimesBoldItalic.put('h', 0.556);
        widthTableForPDType1FontTimesBoldItalic.put('i', 0.278);
        widthTableForPDType1FontTimesBoldItalic.put('j', 0.278);
        widthTableForPDType1FontTimesBoldItalic.put('k', 0.500);
        widthTableForPDType1FontTimesBoldItalic.put('l', 0.278);
        widthTableForPDType1FontTimesBoldItalic.put('m', 0.778);
        widthTableForPDType1FontTimesBoldItalic.put('n', 0.556);
        widthTableForPDType1FontTimesBoldItalic.put('o', 0.500);
        widthTableForPDType1FontTimesBoldItalic.put('p', 0.500);
        widthTableForPDType1FontTimesBoldItalic.put('q', 0.500);
        widthTableForPDType1FontTimesBoldItalic.put('r', 0.389);
        widthTableForPDType1FontTimesBoldItalic.put('s', 0.389);
        widthTableForPDType1FontTimesBoldItalic.put('t', 0.278);
        widthTableForPDType1FontTimesBoldItalic.put('u', 0.556);
        widthTableForPDType1FontTimesBoldItalic.put('v', 0.444);
        widthTableForPDType1FontTimesBoldItalic.put('w', 0.667);
        widthTableForPDType1FontTimesBoldItalic.put('x', 0.500);
        widthTableForPDType1FontTimesBoldItalic.put('y', 0.444);
        widthTableForPDType1FontTimesBoldItalic.put('z', 0.389);
        widthTableForPDType1FontTimesBoldItalic.put('A', 0.667);
        widthTableForPDType1FontTimesBoldItalic.put('B', 0.667);
        widthTableForPDType1FontTimesBoldItalic.put('C', 0.667);
        widthTableForPDType1FontTimesBoldItalic.put('D', 0.722);
        widthTableForPDType1FontTimesBoldItalic.put('E', 0.667);
        widthTableForPDType1FontTimesBoldItalic.put('F', 0.667);
        widthTableForPDType1FontTimesBoldItalic.put('G', 0.722);
        widthTableForPDType1FontTimesBoldItalic.put('H', 0.778);
        widthTableForPDType1FontTimesBoldItalic.put('I', 0.389);
        widthTableForPDType1FontTimesBoldItalic.put('J', 0.500);
        widthTableForPDType1FontTimesBoldItalic.put('K', 0.667);
        widthTableForPDType1FontTimesBoldItalic.put('L', 0.611);
        // 'M' at 0.889 and 'W' at 0.889 tie as the widest capitals in this table.
        widthTableForPDType1FontTimesBoldItalic.put('M', 0.889);
        widthTableForPDType1FontTimesBoldItalic.put('N', 0.722);
        widthTableForPDType1FontTimesBoldItalic.put('O', 0.722);
        widthTableForPDType1FontTimesBoldItalic.put('P', 0.611);
        widthTableForPDType1FontTimesBoldItalic.put('Q', 0.722);
        widthTableForPDType1FontTimesBoldItalic.put('R', 0.667);
        widthTableForPDType1FontTimesBoldItalic.put('S', 0.556);
        widthTableForPDType1FontTimesBoldItalic.put('T', 0.611);
        widthTableForPDType1FontTimesBoldItalic.put('U', 0.722);
        widthTableForPDType1FontTimesBoldItalic.put('V', 0.667);
        widthTableForPDType1FontTimesBoldItalic.put('W', 0.889);
        widthTableForPDType1FontTimesBoldItalic.put('X', 0.667);
        widthTableForPDType1FontTimesBoldItalic.put('Y', 0.611);
        widthTableForPDType1FontTimesBoldItalic.put('Z', 0.611);
        widthTableForPDType1FontTimesBoldItalic.put('1', 0.500);
        widthTableForPDType1FontTimesBoldItalic.put('2', 0.500);
        widthTableForPDType1FontTimesBoldItalic.put('3', 0.500);
        widthTableForPDType1FontTimesBoldItalic.put('4', 0.500);
        widthTableForPDType1FontTimesBoldItalic.put('5', 0.500);
        widthTableForPDType1FontTimesBoldItalic.put('6', 0.500);
        widthTableForPDType1FontTimesBoldItalic.put('7', 0.500);
        widthTableForPDType1FontTimesBoldItalic.put('8', 0.500);
        widthTableForPDType1FontTimesBoldItalic.put('9', 0.500);
        widthTableForPDType1FontTimesBoldItalic.put('0', 0.500);
        widthTableForPDType1FontTimesBoldItalic.put('~', 0.570);
        widthTableForPDType1FontTimesBoldItalic.put('`', 0.333);
        widthTableForPDType1FontTimesBoldItalic.put('!', 0.389);
        // '@' at 0.832 is the narrowest '@' among the tables shown.
        widthTableForPDType1FontTimesBoldItalic.put('@', 0.832);
        widthTableForPDType1FontTimesBoldItalic.put('#', 0.500);
        widthTableForPDType1FontTimesBoldItalic.put('$', 0.500);
        widthTableForPDType1FontTimesBoldItalic.put('%', 0.833);
        widthTableForPDType1FontTimesBoldItalic.put('^', 0.570);
        widthTableForPDType1FontTimesBoldItalic.put('&', 0.778);
        widthTableForPDType1FontTimesBoldItalic.put('*', 0.500);
        widthTableForPDType1FontTimesBoldItalic.put('(', 0.333);
        widthTableForPDType1FontTimesBoldItalic.put(')', 0.333);
        widthTableForPDType1FontTimesBoldItalic.put('_', 0.500);
        widthTableForPDType1FontTimesBoldItalic.put('-', 0.333);
        widthTableForPDType1FontTimesBoldItalic.put('+', 0.570);
        widthTableForPDType1FontTimesBoldItalic.put('=', 0.570);
        widthTableForPDType1FontTimesBoldItalic.put('[', 0.333);
        widthTableForPDType1FontTimesBoldItalic.put(']', 0.333);
        widthTableForPDType1FontTimesBoldItalic.put('{', 0.348);
        widthTableForPDType1FontTimesBoldItalic.put('}', 0.348);
        widthTableForPDType1FontTimesBoldItalic.put('\\',0.278);
        widthTableForPDType1FontTimesBoldItalic.put('|', 0.220);
        widthTableForPDType1FontTimesBoldItalic.put(';', 0.333);
        widthTableForPDType1FontTimesBoldItalic.put(':', 0.333);
        widthTableForPDType1FontTimesBoldItalic.put('\'',0.278);
        widthTableForPDType1FontTimesBoldItalic.put('"', 0.555);
        widthTableForPDType1FontTimesBoldItalic.put('<', 0.570);
        widthTableForPDType1FontTimesBoldItalic.put(',', 0.250);
        widthTableForPDType1FontTimesBoldItalic.put('>', 0.570);
        widthTableForPDType1FontTimesBoldItalic.put('.', 0.250);
        widthTableForPDType1FontTimesBoldItalic.put('?', 0.500);
        widthTableForPDType1FontTimesBoldItalic.put('/', 0.278);
        widthTableForPDType1FontTimesBoldItalic.put(' ', 0.250);
        // The tab is 0.25, the last put into a proportional table.
        widthTableForPDType1FontTimesBoldItalic.put('\t', 0.25);


        // One table serves all four Courier constants, so every entry, tab included, must stay at
        // 0.6 for the shared use to hold.
        widthTableForPDType1FontCourier.put('a', 0.600);
        // Every Courier entry is 0.600, so a string's width is just its char count × 0.6 ×
        // fontSize. At size 10, "abc" measures 18.0, and so does "WWW".
        widthTableForPDType1FontCourier.put('b', 0.600);
        widthTableForPDType1FontCourier.put('c', 0.600);
        widthTableForPDType1FontCourier.put('d', 0.600);
        widthTableForPDType1FontCourier.put('e', 0.600);
        widthTableForPDType1FontCourier.put('f', 0.600);
        widthTableForPDType1FontCourier.put('g', 0.600);
        widthTableForPDType1FontCourier.put('h', 0.600);
        widthTableForPDType1FontCourier.put('i', 0.600);
        widthTableForPDType1FontCourier.put('j', 0.600);
        widthTableForPDType1FontCourier.put('k', 0.600);
        widthTableForPDType1FontCourier.put('l', 0.600);
        widthTableForPDType1FontCourier.put('m', 0.600);
        widthTableForPDType1FontCourier.put('n', 0.600);
        widthTableForPDType1FontCourier.put('o', 0.600);
        widthTableForPDType1FontCourier.put('p', 0.600);
        widthTableForPDType1FontCourier.put('q', 0.600);
        widthTableForPDType1FontCourier.put('r', 0.600);
        widthTableForPDType1FontCourier.put('s', 0.600);
        widthTableForPDType1FontCourier.put('t', 0.600);
        widthTableForPDType1FontCourier.put('u', 0.600);
        widthTableForPDType1FontCourier.put('v', 0.600);
        widthTableForPDType1FontCourier.put('w', 0.600);
        widthTableForPDType1FontCourier.put('x', 0.600);
        widthTableForPDType1FontCourier.put('y', 0.600);
        widthTableForPDType1FontCourier.put('z', 0.600);
        widthTableForPDType1FontCourier.put('A', 0.600);
        widthTableForPDType1FontCourier.put('B', 0.600);
        widthTableForPDType1FontCourier.put('C', 0.600);
        widthTableForPDType1FontCourier.put('D', 0.600);
        widthTableForPDType1FontCourier.put('E', 0.600);
        widthTableForPDType1FontCourier.put('F', 0.600);
        widthTableForPDType1FontCourier.put('G', 0.600);
        widthTableForPDType1FontCourier.put('H', 0.600);
        widthTableForPDType1FontCourier.put('I', 0.600);
        widthTableForPDType1FontCourier.put('J', 0.600);
        widthTableForPDType1FontCourier.put('K', 0.600);
        widthTableForPDType1FontCourier.put('L', 0.600);
        widthTableForPDType1FontCourier.put('M', 0.600);
        widthTableForPDType1FontCourier.put('N', 0.600);
        widthTableForPDType1FontCourier.put('O', 0.600);
        widthTableForPDType1FontCourier.put('P', 0.600);
        widthTableForPDType1FontCourier.put('Q', 0.600);
        widthTableForPDType1FontCourier.put('R', 0.600);
        widthTableForPDType1FontCourier.put('S', 0.600);
        widthTableForPDType1FontCourier.put('T', 0.600);
        widthTableForPDType1FontCourier.put('U', 0.600);
        widthTableForPDType1FontCourier.put('V', 0.600);
        widthTableForPDType1FontCourier.put('W', 0.600);
        widthTableForPDType1FontCourier.put('X', 0.600);
        widthTableForPDType1FontCourier.put('Y', 0.600);
        widthTableForPDType1FontCourier.put('Z', 0.600);
        // Courier digits take the same 0.600 as letters. At size 12, "1234" measures 4 × 0.6 × 12
        // = 28.8.
        widthTableForPDType1FontCourier.put('1', 0.600);
        widthTableForPDType1FontCourier.put('2', 0.600);
        widthTableForPDType1FontCourier.put('3', 0.600);
        widthTableForPDType1FontCourier.put('4', 0.600);
        widthTableForPDType1FontCourier.put('5', 0.600);
        widthTableForPDType1FontCourier.put('6', 0.600);
        widthTableForPDType1FontCourier.put('7', 0.600);
        widthTableForPDType1FontCourier.put('8', 0.600);
        widthTableForPDType1FontCourier.put('9', 0.600);
        widthTableForPDType1FontCourier.put('0', 0.600);
        widthTableForPDType1FontCourier.put('~', 0.600);
        widthTableForPDType1FontCourier.put('`', 0.600);
        widthTableForPDType1FontCourier.put('!', 0.600);
        widthTableForPDType1FontCourier.put('@', 0.600);
        widthTableForPDType1FontCourier.put('#', 0.600);
        widthTableForPDType1FontCourier.put('$', 0.600);
        widthTableForPDType1FontCourier.put('%', 0.600);
        widthTableForPDType1FontCourier.put('^', 0.600);
        widthTableForPDType1FontCourier.put('&', 0.600);
        widthTableForPDType1FontCourier.put('*', 0.600);
        widthTableForPDType1FontCourier.put('(', 0.600);
        widthTableForPDType1FontCourier.put(')', 0.600);
        widthTableForPDType1FontCourier.put('_', 0.600);
        widthTableForPDType1FontCourier.put('-', 0.600);
        widthTableForPDType1FontCourier.put('+', 0.600);
        widthTableForPDType1FontCourier.put('=', 0.600);
        widthTableForPDType1FontCourier.put('[', 0.600);
        widthTableForPDType1FontCourier.put(']', 0.600);
        widthTableForPDType1FontCourier.put('{', 0.600);
        widthTableForPDType1FontCourier.put('}', 0.600);
        widthTableForPDType1FontCourier.put('\\',0.600);
        widthTableForPDType1FontCourier.put('|', 0.600);
        widthTableForPDType1FontCourier.put(';', 0.600);
        widthTableForPDType1FontCourier.put(':', 0.600);
        widthTableForPDType1FontCourier.put('"', 0.600);
        widthTableForPDType1FontCourier.put('\'',0.600);
        widthTableForPDType1FontCourier.put('<', 0.600);
        widthTableForPDType1FontCourier.put(',', 0.600);
        widthTableForPDType1FontCourier.put('>', 0.600);
        widthTableForPDType1FontCourier.put('.', 0.600);
        widthTableForPDType1FontCourier.put('?', 0.600);
        widthTableForPDType1FontCourier.put('/', 0.600);
        // Space in Courier is 0.600, over twice the Times space of 0.250. Indentation made with
        // spaces therefore grows much faster in this font.
        widthTableForPDType1FontCourier.put(' ', 0.600);
        // In Courier a tab is 0.6 of the font size, the same as every other Courier character. This
        // differs from the quarter used in every other table.
        widthTableForPDType1FontCourier.put('\t', 0.6);
    }

    /**
     * Created eagerly during class initialization. Since it is declared after the static block,
     * the tables are already full when this constructor runs.
     */
    private static final RendererTextHelper instance = new RendererTextHelper();

    /**
     * Returns the same object on every call. No synchronization is needed because the instance is
     * set once during class initialization.
     */
    public static RendererTextHelper getInstance() {
        return instance;
    }

    /**
     * Private, so getInstance is the only way to get an object. The constructor does nothing
     * because all data is static.
     */
    private RendererTextHelper() {
    }

    /**
     * Chooses a width table by comparing the font with ==, then returns the width of the widest
     * line in the same unit as fontSize. A font that equals none of the constants gets the empty
     * table. For example, HELVETICA at size 10 with "Hi" returns 9.44.
     */
    float getStringWidth(String text, PDFont font, float fontSize) {
        float returnValue;
        // The comparisons use object identity, so only the exact PDType1Font constant objects are
        // matched. Another PDFont object, even one for the same typeface, falls through to the
        // last branch.
        if (font == PDType1Font.HELVETICA) {
            returnValue = getStringWidth(text, widthTableForPDType1FontHelvetica, fontSize);
        } else if (font == PDType1Font.HELVETICA_BOLD) {
            returnValue = getStringWidth(text, widthTableForPDType1FontHelveticaBold, fontSize);
        } else if (font == PDType1Font.HELVETICA_OBLIQUE) {
            returnValue = getStringWidth(text, widthTableForPDType1FontHelveticaOblique, fontSize);
        } else if (font == PDType1Font.HELVETICA_BOLD_OBLIQUE) {
            returnValue = getStringWidth(text, widthTableForPDType1FontHelveticaBoldOblique, fontSize);
        } else if (font == PDType1Font.TIMES_ROMAN) {
            returnValue = getStringWidth(text, widthTableForPDType1FontTimesRoman, fontSize);
        } else if (font == PDType1Font.TIMES_BOLD) {
            returnValue = getStringWidth(text, widthTableForPDType1FontTimesBold, fontSize);
        } else if (font == PDType1Font.TIMES_ITALIC) {
            returnValue = getStringWidth(text, widthTableForPDType1FontTimesItalic, fontSize);
        } else if (font == PDType1Font.TIMES_BOLD_ITALIC) {
            returnValue = getStringWidth(text, widthTableForPDType1FontTimesBoldItalic, fontSize);
        } else if (font == PDType1Font.COURIER
                || font == PDType1Font.COURIER_BOLD
                || font == PDType1Font.COURIER_OBLIQUE
                || font == PDType1Font.COURIER_BOLD_OBLIQUE) {
            // All four Courier styles share one table because every entry in it is 0.6. A
            // monospaced width per character times fontSize is all these styles need here.
            returnValue = getStringWidth(text, widthTableForPDType1FontCourier, fontSize);
        }
        else {
            // Reached for any other font and for a null font, since null equals none of the
            // constants. Every char then counts as fontSize, so "abc" at 10 returns 30.
            returnValue = getStringWidth(text, widthTableForUnknown, fontSize);
        }
        // Every branch assigns returnValue, so exactly one table has been used by the time it is
        // returned.
        return returnValue;
    }

    /**
     * Measures each newline-separated line as the sum of table width × fontSize and keeps the
     * largest. Lines are never added together. At size 12 with Helvetica, "ab\nW" gives 13.344 for
     * the first line and 11.328 for the second, and returns 13.344.
     */
    private float getStringWidth(String text, Map<Character, Double> widthTable, float fontSize) {

        // A null text skips the loop and returns 0. An empty string splits into one empty line,
        // which also leaves 0.
        float textWidth = 0f;
        if (text != null) {
            // The argument is a regex that matches only "\n". Trailing empty strings are dropped,
            // so "a\n\n" measures like "a". A "\r" before each newline stays in its line and adds
            // one full fontSize, because no table has it.
            String[] lines = text.split("\n");
            for (String line : lines) {
                // Reset for each line, so each line is measured on its own before it is compared
                // with the widest so far.
                float lineWidth = 0f;
                for (int i = 0; i < line.length(); i++) {
                    double charWidth = 1;                   // characters missing from the table count as the full font size
                    // charAt gives UTF-16 units. A character outside the Basic Multilingual Plane
                    // is two units, neither of which is in any table, so it adds 2 × fontSize.
                    char nextChar = line.charAt(i);
                    // A null result means the char has no key in this table, so the 1.0 default is
                    // kept. The map is read twice, but the tables only change inside the static
                    // block.
                    if (widthTable.get(nextChar) != null) {
                        charWidth = widthTable.get(nextChar);
                    }
                    // The double product is added into the float with an implicit narrowing in the
                    // compound assignment. At size 10, 'i' in Helvetica adds 0.222 × 10 = 2.22.
                    lineWidth += charWidth * fontSize;
                }
                // Keeps the widest line. If fontSize is negative, every line width is at most 0
                // and never beats the starting 0, so the method returns 0. A fontSize of 0 also
                // returns 0.
                if (lineWidth > textWidth) {
                    textWidth = lineWidth;
                }
            }
        }
        // Returns the widest line's width, not the total across all lines, so callers get the
        // space a block of lines needs horizontally.
        return textWidth;
    }
}
