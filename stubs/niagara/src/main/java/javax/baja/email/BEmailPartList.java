// Stand-in of the station API, written for this project from how 003_environet calls it.
package javax.baja.email;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;

import javax.baja.file.BDataFile;
import javax.baja.naming.BOrd;
import javax.baja.naming.UnresolvedException;
import javax.baja.sys.BObject;

/** Attachments of an e-mail. A file is read when it is added, so it may be deleted before sending. */
public final class BEmailPartList extends BObject {
    private final List<String> names = new ArrayList<>();
    private final List<byte[]> contents = new ArrayList<>();

    public void addAttachment(BOrd fileOrd) {
        BObject target = fileOrd.get();
        if (!(target instanceof BDataFile)) {
            throw new UnresolvedException("Not a file: " + fileOrd);
        }
        try {
            contents.add(((BDataFile) target).read());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        String ord = fileOrd.toString();
        names.add(ord.substring(Math.max(ord.lastIndexOf('/'), ord.indexOf(':')) + 1));
    }

    int size() {
        return names.size();
    }

    String name(int i) {
        return names.get(i);
    }

    byte[] content(int i) {
        return contents.get(i);
    }
}
