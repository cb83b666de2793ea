package ir.sybevio.dolphinenglishdic.database.models;

import io.realm.RealmObject;

/**
 * the type Dic string.
 */
public class DicString extends RealmObject
{
    /**
     * Wraps one string as a RealmObject so lists of strings can be held in RealmList fields.
     */
    private String value;

    /**
     * Gets value.
     *
     * @return the value
     */
    public String getValue()
    {
        return value;
    }

    /**
     * Sets value.
     *
     * @param value the value
     * @return the dic string
     */
    public DicString setValue(String value)
    {
        this.value = value;
        return this;
    }
}
