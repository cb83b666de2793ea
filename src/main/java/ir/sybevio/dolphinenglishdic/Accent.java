/*
 * Two accent choices, American and British, as enum constants.
 */
package ir.sybevio.dolphinenglishdic;

public enum  Accent {
    AMERICAN,
    BRITISH,
}
