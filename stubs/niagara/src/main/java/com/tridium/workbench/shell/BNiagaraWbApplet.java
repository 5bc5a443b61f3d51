// Stand-in of the station API, written for this project from how 003_environet calls it.
package com.tridium.workbench.shell;

import javax.baja.workbench.BWbShell;

/** The operator tool shell running in a browser; never present in a station. */
public class BNiagaraWbApplet extends BWbShell {
}
