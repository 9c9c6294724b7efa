package regulatory;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * A firmware file chosen for an update. It must exist and be readable when it is created.
 */
public class UpdateFile {

    private final File file;

    public UpdateFile(File file) throws FileNotFoundException {
        if (file == null || !file.isFile() || !file.canRead()) {
            throw new FileNotFoundException("update file not found: " + file);
        }
        this.file = file;
    }

    /**
     * The file name alone, as it is served and requested by the box.
     */
    public String getName() {
        return file.getName();
    }
}
