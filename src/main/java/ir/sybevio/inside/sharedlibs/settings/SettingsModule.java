/*
 * Groups the three settings model classes into one Realm library module.
 */
package ir.sybevio.inside.sharedlibs.settings;

import io.realm.annotations.RealmModule;

@RealmModule(classes = {RealmOptionItem.class, ProductFile.class, ProductModel.class}, library = true)
public class SettingsModule {
}
