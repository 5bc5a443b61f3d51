// Stand-in of the station API, written for this project from how 003_environet calls it.
package javax.baja.email;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.baja.sys.BComponent;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * The station's e-mail service ("email:EmailService"). There is no mail server: while the service
 * is enabled an e-mail is delivered at once, written to the folder "outbox" under the station home
 * and counted in numberSent; while it is disabled e-mail waits in the queue, and is delivered when
 * the service is enabled again. The server settings are kept but not used; fromAddress, when set,
 * is the e-mail's From header.
 */
public class BEmailService extends BComponent {
    public static final Property enabled = newProperty(0, true, null);
    public static final Property hostname = newProperty(0, "", null);
    public static final Property port = newProperty(0, 25, null);
    public static final Property fromAddress = newProperty(0, "", null);
    public static final Property userName = newProperty(0, "", null);
    public static final Property password = newProperty(0, "", null);
    public static final Property numberSent = newProperty(0, 0, null);

    @Override
    public Type getType() {
        return TYPE;
    }

    public static final Type TYPE = Sys.loadType(BEmailService.class);

    private final List<BEmail> queue = new ArrayList<>();

    public boolean getEnabled() { return getBoolean(enabled); }
    public void setEnabled(boolean v) { setBoolean(enabled, v, null); }
    public String getHostname() { return getString(hostname); }
    public void setHostname(String v) { setString(hostname, v, null); }
    public int getPort() { return getInt(port); }
    public void setPort(int v) { setInt(port, v, null); }
    public String getFromAddress() { return getString(fromAddress); }
    public void setFromAddress(String v) { setString(fromAddress, v, null); }
    public String getUserName() { return getString(userName); }
    public void setUserName(String v) { setString(userName, v, null); }
    public String getPassword() { return getString(password); }
    public void setPassword(String v) { setString(password, v, null); }
    public int getNumberSent() { return getInt(numberSent); }

    /** Number of e-mails waiting to be delivered. */
    public synchronized int getQueueSize() {
        return queue.size();
    }

    /** Delivers the e-mail, or queues it while the service is disabled. */
    public synchronized void send(BEmail email) throws IOException {
        if (!getEnabled()) {
            queue.add(email);
            return;
        }
        deliver(email);
    }

    /** Drops the e-mails waiting in the queue. */
    public synchronized void clearQueue() {
        queue.clear();
    }

    public synchronized void resetNumberSent() {
        setInt(numberSent, 0, null);
    }

    /** Enabling the service delivers what waits in the queue. */
    @Override
    public void changed(Property property, Context cx) {
        if (property == enabled && getEnabled()) {
            synchronized (this) {
                while (!queue.isEmpty()) {
                    try {
                        deliver(queue.get(0));
                    } catch (IOException e) {
                        Logger.getLogger("email").log(Level.WARNING, "E-mail could not be delivered; it stays queued", e);
                        return;
                    }
                    queue.remove(0);
                }
            }
        }
    }

    private void deliver(BEmail email) throws IOException {
        email.writeTo(new File(Sys.getStationHome(), "outbox"), getFromAddress());
        setInt(numberSent, getNumberSent() + 1, null);
    }
}
