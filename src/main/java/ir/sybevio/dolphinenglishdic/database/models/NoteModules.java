/*
 * Declares a Realm schema module holding only the note entity class.
 */
package ir.sybevio.dolphinenglishdic.database.models;

import io.realm.annotations.RealmModule;

@RealmModule(classes = NoteItem.class)
public class NoteModules
{
}
