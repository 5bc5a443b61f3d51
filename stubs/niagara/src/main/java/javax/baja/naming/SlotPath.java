// Stand-in of the station API, written for this project from how 003_environet calls it.
package javax.baja.naming;

/**
 * A path of slot names, shown as "slot:/a/b". Slot names are escaped: letters, digits and '_' stay,
 * as long as the name does not start with a digit; any other character becomes $xx (two hex digits)
 * or $uxxxx.
 */
public final class SlotPath {
    private final String body;

    public SlotPath(String body) {
        this.body = body;
    }

    public static String escape(String name) {
        if (name == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            boolean plain = c < 128 && (Character.isLetter(c) || c == '_' || (Character.isDigit(c) && i > 0));
            if (plain) {
                sb.append(c);
            } else if (c < 256) {
                sb.append('$').append(String.format("%02x", (int) c));
            } else {
                sb.append("$u").append(String.format("%04x", (int) c));
            }
        }
        return sb.toString();
    }

    public static String unescape(String name) {
        if (name == null || name.indexOf('$') < 0) {
            return name;
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            try {
                if (c == '$' && i + 6 <= name.length() && name.charAt(i + 1) == 'u') {
                    sb.append((char) Integer.parseInt(name.substring(i + 2, i + 6), 16));
                    i += 5;
                    continue;
                }
                if (c == '$' && i + 3 <= name.length()) {
                    sb.append((char) Integer.parseInt(name.substring(i + 1, i + 3), 16));
                    i += 2;
                    continue;
                }
            } catch (RuntimeException e) {
                // not an escape: keep the character
            }
            sb.append(c);
        }
        return sb.toString();
    }

    @Override
    public String toString() {
        return "slot:" + body;
    }
}
