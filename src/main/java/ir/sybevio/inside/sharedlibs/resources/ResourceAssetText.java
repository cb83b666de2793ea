/*
 * Text resource that reads from the app's assets. getInputStream opens fullFileName through the
 * AssetManager whatever the packed flag says, and returns null after printing the error when the
 * asset cannot be opened. getAnotherResource creates a sibling resource of the same kind.
 */
package ir.sybevio.inside.sharedlibs.resources;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.util.regex.Pattern;

public class ResourceAssetText extends ResourceText{

    private static final String TAG = "LIBERLOG_BundleResource";

    /*
     * defaultFileName is "data.xml"
     * prefix is "bundles"
     */
    private static final String defaultFileName = "data.xml";

    private static final String prefix = "bundles";

    private static final Pattern insertPattern =
            Pattern.compile("\\{\\@insert\\s*:([^}]*)\\}"),
            insertReplacementPattern = Pattern.compile("\\s*(@[a-zA-Z]*)\\s*=\\s*(.*)\\s*"),
            insertRangeReplacementPattern = Pattern.compile("(\\d*)\\.\\.(\\d*)"),
            replaceFinderPattern = Pattern.compile("\\{@[a-zA-Z]*\\}");

    public ResourceAssetText( String base, String filename, Context context)
            throws IOException {
        super( base, filename, context);
    }

    @Override
    public InputStream getInputStream() {
        InputStream stream = null;
        try {
            // This does not use the pack branch of IResource's getInputStream.
            stream = context.getResources().getAssets().open(fullFileName);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return stream;
    }

    @Override
    public ResourceText getAnotherResource(String fileName) throws IOException {
        // base has already been shifted by the constructor, so fileName is resolved relative to
        // this resource's directory.
        return new ResourceAssetText(base, fileName, context);
    }

}
