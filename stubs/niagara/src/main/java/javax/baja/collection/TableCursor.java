// Stand-in of the station API, written for this project from how 003_environet calls it.
package javax.baja.collection;

import javax.baja.sys.BObject;
import javax.baja.sys.Cursor;

/** A cursor over table rows; get() is the row's object, cell() one of its columns. */
public interface TableCursor extends Cursor {
    BObject cell(Column column);
}
