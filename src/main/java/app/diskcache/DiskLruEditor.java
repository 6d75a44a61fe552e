/*
 * Wraps an open cache edit as an OutputStream that writes straight into the entry's file; the
 * owner must end with commit or release, because close alone leaves the edit open.
 */
package app.diskcache;

import com.bumptech.glide.disklrucache.DiskLruCache;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * The stream a new cache entry is written to. commit() publishes the entry; release() drops it
 * unless it was committed.
 */
public final class DiskLruEditor extends OutputStream {
    private final DiskLruCache.Editor editor;
    private final OutputStream out;

    DiskLruEditor(DiskLruCache.Editor editor) throws IOException {
        this.editor = editor;
        this.out = new FileOutputStream(editor.getFile(0));
    }

    @Override
    public void write(int b) throws IOException {
        out.write(b);
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        out.write(b, off, len);
    }

    @Override
    public void flush() throws IOException {
        out.flush();
    }

    @Override
    public void close() throws IOException {
        out.close();
    }

    public void commit() throws IOException {
        // Closing first flushes every written byte to the file before the entry is made visible.
        out.close();
        editor.commit();
    }

    public void release() {
        try {
            out.close();
        } catch (IOException ignored) {
        }
        // After a commit this does nothing, so release can follow commit in a finally block.
        editor.abortUnlessCommitted();
    }
}
