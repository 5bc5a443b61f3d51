// Stand-in of the station API, written for this project from how 003_environet calls it.
package javax.baja.email;

import javax.baja.sys.BComponent;

/** The station's e-mail service ("email:EmailService"); the project only looks it up. */
public class BEmailService extends BComponent {
}
