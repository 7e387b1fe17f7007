package t3.utils.gui;

/**
 * The sections of an editor that can be brought to the front.
 */
public enum TabId {
    STAGES_TAB,
    RESULTS_TAB
}
