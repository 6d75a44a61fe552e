package app.diskcache;

import java.io.Closeable;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * A readable cache entry; the file is opened on the first getFD() and closed by close().
 */
public final class DiskLruSnapshot implements Closeable {
    private final File file;
    private FileInputStream in;

    DiskLruSnapshot(File file) {
        this.file = file;
    }

    public FileDescriptor getFD() throws IOException {
        if (in == null) {
            in = new FileInputStream(file);
        }
        return in.getFD();
    }

    @Override
    public void close() throws IOException {
        if (in != null) {
            in.close();
            in = null;
        }
    }
}
