// Stand-in of the station API, written for this project from how 003_environet calls it.
package javax.baja.ui;

/** A top-level window holding widgets. */
public class BWidgetShell extends BWidget {
}
