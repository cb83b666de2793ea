package ir.sybevio.dolphinenglishdic.database.models;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/**
 * the type Note item.
 */
public class NoteItem extends RealmObject
{
    /**
     * The Id.
     */
    @PrimaryKey
    private int ID;

    /**
     * Notes are keyed by ID alone. Content is free text and may be null.
     */
    private String content;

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
     * @return the note item
     */
    public NoteItem setID(int ID)
    {
        // Setters return this so a note can be built in one chained expression.
        this.ID = ID;
        return this;
    }

    /**
     * Gets content.
     *
     * @return the content
     */
    public String getContent()
    {
        return content;
    }

    /**
     * Sets content.
     *
     * @param content the content
     * @return the note item
     */
    public NoteItem setContent(String content)
    {
        this.content = content;
        return this;
    }
}
