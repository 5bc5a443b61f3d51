// Stand-in of the station API, written for this project from how 003_environet calls it.
package javax.baja.collection;

/** A table: its columns and a cursor over its rows. */
public interface BITable {
    ColumnList getColumns();

    TableCursor cursor();
}
