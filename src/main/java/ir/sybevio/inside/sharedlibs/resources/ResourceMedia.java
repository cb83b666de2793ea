/*
 * Media resource with no text content: all three content methods return null.
 * setMediaPlayerDataSource points a MediaPlayer at the data, either through a descriptor with an
 * offset and length inside the pack for packed entries, or through the absolute path for plain
 * files. It returns true only when setDataSource completed, and false for a missing entry or file
 * or an IOException.
 */
package ir.sybevio.inside.sharedlibs.resources;

import android.content.Context;
import android.media.MediaPlayer;

import ir.sybevio.inside.sharedlibs.resources.filepack.FilePack;

import java.io.File;
import java.io.IOException;

public class ResourceMedia extends IResource {

    public ResourceMedia(String base, String filename, Context context) throws IOException {
          super(base, filename, context);

    }

    @Override
    protected String getFileContent(boolean process) throws IOException {
            return null;
    }

    @Override
    public String getFileContent() throws IOException {
        return null;
    }

    @Override
    public String getFileContentRaw() throws IOException {
        return null;
    }


    public boolean setMediaPlayerDataSource(MediaPlayer mp) {
            boolean ret = false;

            if (packed) {
                try {
                    FilePack.PackFileDescriptor pfd = filePack.getFile(inPackFile);
                    if (pfd == null) {
                        ret = false;
                    }
                   else{
                        try {
                            // Offset and length restrict playback to this entry's bytes within the
                            // shared pack file.
                            mp.setDataSource(pfd.getFileDescriptor(), pfd.getOffset(), pfd.getLength());
                        } finally {
                            // Closed even when setDataSource fails. MediaPlayer does not need the
                            // descriptor to stay open once setDataSource returns.
                            pfd.close();
                        }
                        // Reached only if setDataSource did not throw. Runtime exceptions from
                        // MediaPlayer are not caught and propagate to the caller.
                        ret = true;
                    }
                } catch (IOException e) {
                    ret = false;
                    e.printStackTrace();
                }
            } else {
                File absoluteFile = this.getExistingFile();
                // The exists check also covers a file that is removed after it was looked up.
                if (absoluteFile == null || absoluteFile.exists() == false) {
                    ret = false;
                } else {
                    try {
                        mp.setDataSource(absoluteFile.getAbsolutePath());
                        ret = true;
                    } catch (IOException e) {
                        ret = false;
                        e.printStackTrace();
                    }
                }
            }

            return ret;
    }

}
