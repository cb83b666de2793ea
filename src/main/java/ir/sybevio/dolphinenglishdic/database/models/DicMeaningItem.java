package ir.sybevio.dolphinenglishdic.database.models;

import io.realm.RealmList;
import io.realm.RealmObject;

/**
 * the type Dic meaning item.
 */
public class DicMeaningItem extends RealmObject
{
    private String meta;
    private String meaning;
    /**
     * Examples and related strings belong to this meaning only. DicItem keeps its own, separate
     * related list.
     */
    private RealmList<DicExample> examples;
    private RealmList<DicString> related;

    /**
     * Gets meaning.
     *
     * @return the meaning
     */
    public String getMeaning()
    {
        return meaning;
    }

    /**
     * Sets meaning.
     *
     * @param meaning the meaning
     */
    public void setMeaning(String meaning)
    {
        this.meaning = meaning;
    }

    /**
     * Gets examples.
     *
     * @return the examples
     */
    public RealmList<DicExample> getExamples()
    {
        return examples;
    }

    /**
     * Sets examples.
     *
     * @param examples the examples
     */
    public void setExamples(RealmList<DicExample> examples)
    {
        this.examples = examples;
    }

    /**
     * Gets meta.
     *
     * @return the meta
     */
    public String getMeta()
    {
        return meta;
    }

    /**
     * Sets meta.
     *
     * @param meta the meta
     */
    public void setMeta(String meta)
    {
        this.meta = meta;
    }

    /**
     * Gets related.
     *
     * @return the related
     */
    public RealmList<DicString> getRelated()
    {
        return related;
    }

    /**
     * Sets related.
     *
     * @param related the related
     * @return the related
     */
    public DicMeaningItem setRelated(RealmList<DicString> related)
    {
        // Returns this so the setter can be chained while building a meaning.
        this.related = related;
        return this;
    }
}
