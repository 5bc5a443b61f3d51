// Stand-in of the station API, written for this project from how 003_environet calls it.
package javax.baja.naming;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.baja.collection.BITable;
import javax.baja.collection.Column;
import javax.baja.collection.ColumnList;
import javax.baja.collection.TableCursor;
import javax.baja.space.BComponentSpace;
import javax.baja.sys.BComponent;
import javax.baja.sys.BObject;
import javax.baja.sys.BString;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.sys.TypeNotFoundException;

/**
 * The one query form the project uses: "SELECT col[, col] FROM module:Type" over the base
 * component and everything below it. Columns: ordInSpace (slot ORD), slotPath, name.
 */
final class Bql {
    /**
     * Only SELECT with a FROM type parses here, so a WHERE clause or anything else after the type
     * throws SyntaxException, while real BQL accepts WHERE filters.
     */
    private static final Pattern SELECT = Pattern.compile("(?i)\\s*select\\s+(.+?)\\s+from\\s+(\\S+)\\s*");
    /**
     * Only these three columns are known here, whereas real BQL can select any slot path of the
     * matched objects.
     */
    private static final List<String> COLUMNS = Arrays.asList("ordInSpace", "slotPath", "name");

    private Bql() {
    }

    static BObject query(BObject base, String text) {
        Matcher m = SELECT.matcher(text);
        if (!m.matches()) {
            throw new SyntaxException("Unsupported query: " + text);
        }
        String[] columns = m.group(1).trim().split("\\s*,\\s*");
        for (String column : columns) {
            if (!COLUMNS.contains(column)) {
                throw new SyntaxException("Unsupported column '" + column + "' in " + text);
            }
        }
        Type type;
        try {
            type = Sys.getRegistry().getType(m.group(2));
        } catch (TypeNotFoundException e) {
            throw new UnresolvedException("Unknown type in " + text);
        }
        BComponent start;
        if (base instanceof BComponentSpace) {
            start = ((BComponentSpace) base).getRootComponent();
        } else if (base instanceof BComponent) {
            start = (BComponent) base;
        } else {
            throw new InvalidOrdBaseException("Query needs a component base: " + text);
        }
        List<BComponent> rows = new ArrayList<>();
        collect(start, type, rows);
        return new Table(columns, rows);
    }

    private static void collect(BComponent c, Type type, List<BComponent> rows) {
        if (type.getTypeClass().isInstance(c)) {
            rows.add(c);
        }
        for (BComponent child : c.getChildren(BComponent.class)) {
            collect(child, type, rows);
        }
    }

    private static final class Table extends BObject implements BITable {
        private final List<Column> columns = new ArrayList<>();
        private final List<BComponent> rows;

        Table(String[] names, List<BComponent> rows) {
            for (String name : names) {
                columns.add(() -> name);
            }
            this.rows = rows;
        }

        @Override
        public ColumnList getColumns() {
            return new ColumnList() {
                @Override
                public int size() {
                    return columns.size();
                }

                @Override
                public Column get(int index) {
                    return columns.get(index);
                }
            };
        }

        @Override
        public TableCursor cursor() {
            return new TableCursor() {
                private int row = -1;

                @Override
                public boolean next() {
                    return ++row < rows.size();
                }

                @Override
                public Object get() {
                    return rows.get(row);
                }

                @Override
                public BObject cell(Column column) {
                    BComponent c = rows.get(row);
                    switch (column.getName()) {
                        case "ordInSpace":
                            return BOrd.make(c.getSlotPath().toString());
                        case "slotPath":
                            return BString.make(c.getSlotPath().toString());
                        default:
                            return BString.make(c.getName());
                    }
                }
            };
        }
    }
}
