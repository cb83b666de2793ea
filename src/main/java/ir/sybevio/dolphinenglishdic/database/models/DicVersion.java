package ir.sybevio.dolphinenglishdic.database.models;

/**
 * The type Dic version.
 */
public class DicVersion
{
    /**
     * The constant VERSION.
     */
    public static final int VERSION = 6;

    /**
     * The Db salt.
     */
    public static byte[] dbSalt = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};

    /**
     * The Key len.
     */
    public static int KEY_LEN = 64;
    /**
     * The Key add.
     */
    public static int KEY_ADD = 47;
}
