package ir.sybevio.dolphinenglishdic.database.models;

import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.annotations.Index;
import io.realm.annotations.PrimaryKey;

/**
 * the type Dic item.
 */
public class DicItem extends RealmObject
{
    /**
     * The Id.
     */
    @PrimaryKey
    private int ID;
    /**
     * Indexed so Realm queries filtering on word avoid a full scan. ID, not word, is the primary
     * key, so the schema allows duplicate words.
     */
    @Index
    private String word;
    private String meta;
    /**
     * Realm list fields. On a managed object they are live views of the stored data.
     */
    private RealmList<DicMeaningItem> meanings;
    private String phonetic_am;
    private String phonetic_br;
    private String voice_am;
    private String voice_br;
    private RealmList<DicString> related;

    /**
     * Gets id.
     *
     * @return the id
     */
    public int getID()
    {
        return ID;
    }

    /**
     * Sets id.
     *
     * @param ID the id
     */
    public void setID(int ID)
    {
        this.ID = ID;
    }

    /**
     * Gets word.
     *
     * @return the word
     */
    public String getWord()
    {
        return word;
    }

    /**
     * Sets word.
     *
     * @param word the word
     */
    public void setWord(String word)
    {
        this.word = word;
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
     * Gets metas.
     *
     * @return the metas
     */
    public String getMetas()
    {
        // Null-safe: a null meta gives null. Outer whitespace is trimmed first, then each newline
        // becomes a comma with no space added. For example, " noun\nverb\n" gives "noun,verb".
        String m = getMeta();
        return m == null ? null : m.trim().replace("\n", ",");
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
     * Gets meanings.
     *
     * @return the meanings
     */
    public RealmList<DicMeaningItem> getMeanings()
    {
        return meanings;
    }

    /**
     * Sets meanings.
     *
     * @param meanings the meanings
     */
    public void setMeanings(RealmList<DicMeaningItem> meanings)
    {
        this.meanings = meanings;
    }

    /**
     * Gets phonetic am.
     *
     * @return the phonetic am
     */
    public String getPhonetic_am()
    {
        return phonetic_am;
    }

    /**
     * Sets phonetic am.
     *
     * @param phonetic_am the phonetic am
     */
    public void setPhonetic_am(String phonetic_am)
    {
        this.phonetic_am = phonetic_am;
    }

    /**
     * Gets phonetic br.
     *
     * @return the phonetic br
     */
    public String getPhonetic_br()
    {
        return phonetic_br;
    }

    /**
     * Sets phonetic br.
     *
     * @param phonetic_br the phonetic br
     */
    public void setPhonetic_br(String phonetic_br)
    {
        this.phonetic_br = phonetic_br;
    }

    /**
     * Gets voice am.
     *
     * @return the voice am
     */
    public String getVoice_am()
    {
        return voice_am;
    }

    /**
     * Sets voice am.
     *
     * @param voice_am the voice am
     */
    public void setVoice_am(String voice_am)
    {
        this.voice_am = voice_am;
    }

    /**
     * Gets voice br.
     *
     * @return the voice br
     */
    public String getVoice_br()
    {
        return voice_br;
    }

    /**
     * Sets voice br.
     *
     * @param voice_br the voice br
     */
    public void setVoice_br(String voice_br)
    {
        this.voice_br = voice_br;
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
    public DicItem setRelated(RealmList<DicString> related)
    {
        // Returns this so the setter can be chained while building an item.
        this.related = related;
        return this;
    }
}
