package standin;

import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.LinkedHashMap;

/**
 * Test code only: marks a product paid on the vendor app server stand-in, which otherwise answers
 * unpaid. query_active then lists it (files keyed "1", "2", ... with filename, version, title,
 * MD5 hash and size) and the files are served at /products/<pid>/<hash>.
 */
public class Purchases {

    public static void markPaid(VendorAppServer server, String address, String pid, String title,
                                String code, int version, File... productFiles) throws Exception {
        synchronized (server) {
            JSONObject list = new JSONObject();
            for (int i = 0; i < productFiles.length; i++) {
                File f = productFiles[i];
                String hash = String.format("%032X", new BigInteger(1,
                        MessageDigest.getInstance("MD5").digest(VendorAppServer.readAll(new FileInputStream(f)))));
                list.put(String.valueOf(i + 1), new JSONObject().put("filename", f.getName())
                        .put("version", version).put("title", title).put("hash", hash).put("size", f.length()));
                server.files.put(pid + "/" + hash, f);
            }
            if (!server.paid.containsKey(address)) {
                server.paid.put(address, new LinkedHashMap<String, JSONObject>());
            }
            server.paid.get(address).put(pid, new JSONObject().put("code", code).put("version", version).put("files", list));
        }
    }
}
