// Stand-in of the station API, written for this project from how 003_environet calls it.
package com.tridium.fox.sys;

import javax.baja.sys.BComponent;

/** Folder of the current client connections to the station. */
public class BServerConnections extends BComponent {
}
