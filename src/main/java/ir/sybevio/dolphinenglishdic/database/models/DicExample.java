package ir.sybevio.dolphinenglishdic.database.models;

import io.realm.RealmObject;

/**
 * The type Dic example.
 */
public class DicExample extends RealmObject
{
    /**
     * Realm stores both fields as nullable strings. Nothing here requires either to be set, so
     * readers must handle null.
     */
    private String example;
    private String example_fa;

    /**
     * Gets example.
     *
     * @return the example
     */
    public String getExample()
    {
        return example;
    }

    /**
     * Sets example.
     *
     * @param example the example
     */
    public void setExample(String example)
    {
        this.example = example;
    }

    /**
     * Gets example fa.
     *
     * @return the example fa
     */
    public String getExample_fa()
    {
        return example_fa;
    }

    /**
     * Sets example fa.
     *
     * @param example_fa the example fa
     */
    public void setExample_fa(String example_fa)
    {
        this.example_fa = example_fa;
    }
}
