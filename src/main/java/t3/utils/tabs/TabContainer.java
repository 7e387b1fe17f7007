package t3.utils.tabs;

import org.eclipse.swt.widgets.Composite;

/**
 * The editor tab that hosts a tab kind's content.
 */
public interface TabContainer {

    /** The parent for the content's controls. */
    Composite getComposite();

    void setTitle(String title);

    /** Closes the hosting tab. */
    void close();
}
