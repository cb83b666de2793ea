/*
 * Base for resources named by a base directory and a file name, which resolve either to a plain
 * file or to an entry inside a pack. The constructor first normalizes the name: shiftBase moves
 * any directory part of the file name into base, and resolveBase collapses "/.." runs. It then
 * joins the two into fullFileName. If fullFileName contains ".pack" followed by one separator
 * character and an entry name, it is split into the pack path, the pack name and the in-pack
 * entry, and a FilePack is built for them. getInputStream, getFileName and subclasses branch on
 * packed, and subclasses supply the content readers.
 */
package ir.sybevio.inside.sharedlibs.resources;

import android.content.Context;

import ir.sybevio.inside.sharedlibs.$;
import ir.sybevio.inside.sharedlibs.AppBase;
import ir.sybevio.inside.sharedlibs.resources.filepack.FilePack;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/*
This is a general pure-virtual class for creation of all resource objects in this app system.

*/

public abstract class IResource {

    public static final String PACK_HEADER_EXTENSION = ".pdb";
    public static final String PACK_CONTENT_EXTENSION = ".pack";
    protected String base;
    protected String filename;
    protected String fullFileName;
    protected FilePack filePack;
    protected Context context;
    protected String packFilePath;
    protected String packFilename;
    protected String inPackFile;
    protected boolean packed;
    /**
     * The key is null when the resource is built with the three-argument constructor.
     */
    protected byte[] key;

    public IResource(String base, String filename, Context context) throws IOException {
        this(base, filename, null, context);
    }

    public IResource(String base, String filename, byte[] key, Context context) throws IOException {
        this.base = base;
        this.filename = filename;
        this.context = context;
        this.key = key;
        // Must run before fullFileName is joined, because it rewrites both base and filename.
        shiftBase();
        this.fullFileName = $.join(this.base, this.filename);
        int index;
        // Example: "media/a.pack/x.mp3" has ".pack" at 7, and the name must be longer than 7 + 1 +
        // 5 = 13 characters. Here it is 18, so inPackFile becomes "x.mp3" and "media/a" is split
        // by $.getPath and $.getFilePart.
        if ((index = fullFileName.indexOf(PACK_CONTENT_EXTENSION)) >= 0 && fullFileName.length()
                > index + 1 + PACK_CONTENT_EXTENSION.length()) {
            packed = true;
            packFilename = fullFileName.substring(0, index);
            packFilePath = $.getPath(packFilename);
            packFilename = $.getFilePart(packFilename);
            inPackFile = fullFileName.substring(index + 1 + PACK_CONTENT_EXTENSION.length());

            filePack = new FilePack(packFilePath, packFilename);
        } else {
            packed = false;
            filePack = null;
        }
    }

    protected void shiftBase() {
        // Example: base "b" with filename "sub/f.txt" makes base the join of "b" and "sub/", and
        // filename "f.txt".
        int index = filename.lastIndexOf(File.separatorChar);
        if (index >= 0) {
            this.base = $.join(this.base, filename.substring(0, index + 1));
            this.filename = this.filename.substring(index + 1);
        }
        // Runs even when the file name had no directory part.
        resolveBase();
    }

    public String getFullFileName() {
        return fullFileName;
    }

    public String getFileName() {
        return packed ? inPackFile : filename;
    }

    @Deprecated
    public File getAbsoluteFile() {
        // Always resolves against the app files directory, even for a packed resource.
        return new File(context.getFilesDir(), fullFileName);
    }

    public File getExistingFile() {
        return AppBase.getExistingFile(fullFileName);
    }

    // Collapses a run of "/.." segments in base by removing as many preceding path segments.
    private void resolveBase() {
        String specialChar = "/..";
        String temp = base;
        int lastStopIndex = base.indexOf(specialChar);
        if (lastStopIndex > 0) {
            int index = lastStopIndex;
            int dotCount = 1;
            boolean gotAnother;
            // Counts how many "/.." segments follow one another. Only the first such run in base
            // is handled.
            do {
                try {
                    String searchedPhrase = base.substring(
                            index + specialChar.length(),
                            index + specialChar.length() + specialChar.length());
                    gotAnother = specialChar.equals(searchedPhrase);
                } catch (IndexOutOfBoundsException e) {
                    // reached the end of base
                    gotAnother = false;
                }
                if (gotAnother) {
                    index += specialChar.length();
                    dotCount++;
                }
            } while (gotAnother);
            try {
                int newStopIndex = lastStopIndex;
                // Example: "a/b/c/../../d" gives dotCount 2 and index 8. Two backward searches
                // stop at slash 1, so base becomes "a" + "/d" = "a/d". Too few preceding segments
                // make lastIndexOf return -1, and the substring then throws.
                for (int i = 1; i <= dotCount; i++) {
                    newStopIndex = base.lastIndexOf("/", newStopIndex - 1);
                }
                base = base.substring(0, newStopIndex) + base.substring(index + specialChar.length());
            } catch (Exception e) {
                // Any failure keeps the original base unchanged.
                base = temp;
            }
        }
    }

    public InputStream getInputStream() {
        InputStream stream = null;
        if (packed) {
            try {
                // On failure the error is printed and null is returned, so callers must check for
                // null.
                stream = filePack.getFilePackedStream(inPackFile);
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            try {
                File file= this.getExistingFile();
                // The result is null when getExistingFile finds no file.
                stream = (file!=null)?new FileInputStream(file):null;
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
        }
        return stream;
    }

    public abstract String getFileContent()
            throws IOException;

    protected abstract String getFileContent(boolean process) throws IOException;

    protected abstract String getFileContentRaw() throws IOException;

}
