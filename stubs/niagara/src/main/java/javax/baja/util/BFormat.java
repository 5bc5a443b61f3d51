// Stand-in of the station API, written for this project from how 003_environet calls it.
package javax.baja.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.baja.sys.BComplex;
import javax.baja.sys.BFacets;
import javax.baja.sys.BObject;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;

/**
 * A text pattern: each %path% is replaced by a value of the formatted object, found by slot names
 * (and facet keys) separated by dots, e.g. %alarmData.sourceName%. "%%" is a '%'. A path that does
 * not resolve is left as it is.
 */
public final class BFormat extends BValue {
    private static final Pattern FIELD = Pattern.compile("%([^%]*)%");

    private final String pattern;

    private BFormat(String pattern) {
        this.pattern = pattern;
    }

    public static BFormat make(String pattern) {
        return new BFormat(pattern == null ? "" : pattern);
    }

    public String format(BObject object, Context cx) {
        Matcher m = FIELD.matcher(pattern);
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            String path = m.group(1);
            String text;
            if (path.isEmpty()) {
                text = "%";
            } else {
                BObject value = lookup(object, path);
                text = value == null ? m.group() : value.toString(cx);
            }
            m.appendReplacement(sb, Matcher.quoteReplacement(text));
        }
        m.appendTail(sb);
        return sb.toString();
    }

    private static BObject lookup(BObject object, String path) {
        BObject current = object;
        for (String name : path.split("\\.")) {
            if (current instanceof BComplex) {
                current = ((BComplex) current).get(name);
            } else if (current instanceof BFacets) {
                current = ((BFacets) current).get(name);
            } else {
                return null;
            }
        }
        return current;
    }

    @Override
    public String toString() {
        return pattern;
    }
}
