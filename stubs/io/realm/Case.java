// Stand-in for Realm's io.realm.Case: whether string conditions of a query respect letter case.
package io.realm;

public enum Case {
    SENSITIVE,
    INSENSITIVE
}
