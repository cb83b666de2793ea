/*
 * Formats a byte count as mebibytes, rounded up to two decimals and shown with fewer decimals as
 * the size grows.
 */
package ir.sybevio.dolphinenglishdic;

public class MyUtils {

    /**
     * E.g. 1,500,000 bytes gives 1.4305, rounded up to 1.44, shown as "1.44"; 5,242,881 bytes
     * gives 5.01, shown as "5.0". String.format uses the default locale's decimal separator.
     */
    public static String getSizeInMB(long lengthBytes) {
        double megabytes = (double) lengthBytes / 1048576.0;
        megabytes = Math.ceil(megabytes * 100.0) / 100.0;
        String fmt;
        if (megabytes < 3.0) fmt = "%.2f";
        else if (megabytes < 10.0) fmt = "%.1f";
        else fmt = "%.0f";
        return String.format(fmt, megabytes);
    }

}
