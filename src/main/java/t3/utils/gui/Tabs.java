package t3.utils.gui;

/**
 * Tab related contracts shared by the editor area and the panels inside it.
 */
public interface Tabs {

    /**
     * A control that holds its own row of tabs inside an editor tab. Next/Previous Tab give it
     * the first chance to move; each method returns true only when its own selection changed,
     * and false at the end of its tabs so the outer folder moves instead.
     */
    interface TabFolderControl {

        boolean selectPreviousTab();

        boolean selectNextTab();
    }
}
