// Stand-in of the station API, written for this project from how 003_environet calls it.
package javax.baja.file;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import javax.baja.sys.BObject;

/** A file of the station's file system. */
public class BDataFile extends BObject {
    private final File file;

    public BDataFile(File file) {
        this.file = file;
    }

    public byte[] read() throws IOException {
        return Files.readAllBytes(file.toPath());
    }

    @Override
    public String toString() {
        return file.getPath();
    }
}
