package t3.eldanex.gui.query.editor;

import t3.utils.Saveable;

/**
 * An editor of query text that can be saved; code an AI Helper applies to it replaces its text.
 */
public interface QueryEditor extends Saveable {
}
