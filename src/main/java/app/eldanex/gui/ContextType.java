/*
 * Enumerates five context kinds, with NONE as one of the constants.
 */
package app.eldanex.gui;

public enum ContextType {
    COLLECTION, VIEW, BUCKET, COLLECTION_MODIFIABLE, NONE
}
