// Stand-in of the station API, written for this project from how 003_environet calls it.
package com.tridium.nd;

import javax.baja.sys.BComponent;

/** Network of other stations; compile-only shell. */
public class BNiagaraNetwork extends BComponent {
}
