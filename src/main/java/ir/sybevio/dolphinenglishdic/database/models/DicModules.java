/*
 * Lists the dictionary entity classes that make up one Realm schema module.
 */
package ir.sybevio.dolphinenglishdic.database.models;

import io.realm.annotations.RealmModule;

@RealmModule(classes = {DicItem.class, DicMeaningItem.class, DicExample.class, DicString.class})
public class DicModules
{
}
