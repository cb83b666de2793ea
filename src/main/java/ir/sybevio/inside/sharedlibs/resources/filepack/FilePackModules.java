/*
 * Limits pack header Realms to the FilePackItem schema, as a library module.
 */
package ir.sybevio.inside.sharedlibs.resources.filepack;

import io.realm.annotations.RealmModule;

@RealmModule(library = true, classes = FilePackItem.class)
public class FilePackModules {
}
