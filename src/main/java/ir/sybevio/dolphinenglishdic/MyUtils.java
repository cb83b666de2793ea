package ir.sybevio.dolphinenglishdic;

public class MyUtils {

    public static String getSizeInMB(long lengthBytes) {
        double v = (double) lengthBytes / 1048576.0;
        v = Math.ceil(v * 100.0) / 100.0;
        String fmt;
        if (v < 3.0) fmt = "%.2f";
        else if (v < 10.0) fmt = "%.1f";
        else fmt = "%.0f";
        return String.format(fmt, v);
    }

}
