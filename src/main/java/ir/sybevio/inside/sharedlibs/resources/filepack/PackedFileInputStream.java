/*
 * Reads one packed entry as a FileInputStream restricted to the window from offset to offset plus
 * length. Every constructor ends in init, which skips to the offset. The read methods then count
 * consumed bytes in totalRead and report end of stream once length is reached. The
 * PackFileDescriptor constructor reads through the descriptor that FilePack.getFile opened, whose
 * stream starts at position 0.
 */
package ir.sybevio.inside.sharedlibs.resources.filepack;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;

public class PackedFileInputStream extends FileInputStream {

    /**
     * Bytes consumed inside the window; a read reports -1 once this reaches length.
     */
    long totalRead;
    long initialOffset;
    long length;

    public PackedFileInputStream(File file, long offset, long length) throws IOException {
        super(file);
        initialOffset = offset;
        this.length = length;
        init();
    }

    public PackedFileInputStream(FileDescriptor fd, long offset, long length) throws IOException {
        super(fd);
        initialOffset = offset;
        this.length = length;
        init();
    }

    private void init() throws IOException {
        long skipped = super.skip(initialOffset);
        // A short skip means the offset could not be reached, so construction fails.
        if (initialOffset != skipped) throw new IOException("Can't  skip");
        totalRead = 0;
    }


    public PackedFileInputStream(FilePack.PackFileDescriptor packFileDescriptor) throws IOException {
        this(packFileDescriptor.getFileDescriptor(), packFileDescriptor.getOffset(), packFileDescriptor.getLength());
    }

    @Override
    public int read(byte[] buffer, int byteOffset, int byteCount) throws IOException {
        int r;
        if (totalRead >= length) {
            r = -1;
        } else {
            r = super.read(buffer, byteOffset, byteCount);
            if (r > 0) {
                // Clamps a read that crosses the window end: with length 100, totalRead 90 and 16
                // bytes read, r becomes 10 and totalRead 100.
                if ((totalRead + r) > length) {
                    r = (int) (length - totalRead);
                    if (r < 0) {
                        return -1;
                    }
                }
                totalRead += r;
            }
        }
        return r;
    }

    @Override
    public int read(byte[] buffer) throws IOException {
        return this.read(buffer, 0, buffer.length);
    }

    @Override
    public int read() throws IOException {
        // The byte is taken from the file before the window check, so once the window is used up
        // the call still consumes one byte yet returns -1.
        int r = super.read();
        if (r >= 0) {
            if ((totalRead + 1) > length) {
                r = -1;
            } else {
                totalRead += 1;
            }
        }
        return r;
    }

    @Override
    public long skip(long byteCount) throws IOException {
        // The skipped count is added to totalRead without being limited to the window.
        long skipped = super.skip(byteCount);
        totalRead += skipped;
        return skipped;
    }

    @Override
    public int available() throws IOException {
        // The bytes left in the window, whatever the underlying file reports.
        return (int) (length - totalRead);
    }
}
