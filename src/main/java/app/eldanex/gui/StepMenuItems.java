/*
 * Bundles the View menu's step-into-column, step-into-cell and step-out items so they travel as
 * one value. Each item is set once in the constructor and only read afterwards through its getter.
 */
package app.eldanex.gui;

import t3.utils.gui.AppMenuItem;

/**
 * The three View menu items that step into and out of nested fields.
 */
class StepMenuItems {

    private final AppMenuItem stepIntoColumnItem;
    private final AppMenuItem stepIntoCellItem;
    private final AppMenuItem stepOutItem;

    StepMenuItems(AppMenuItem stepIntoColumnItem, AppMenuItem stepIntoCellItem, AppMenuItem stepOutItem) {
        this.stepIntoColumnItem = stepIntoColumnItem;
        this.stepIntoCellItem = stepIntoCellItem;
        this.stepOutItem = stepOutItem;
    }

    AppMenuItem getStepIntoColumnItem() {
        return stepIntoColumnItem;
    }

    AppMenuItem getStepIntoCellItem() {
        return stepIntoCellItem;
    }

    AppMenuItem getStepOutItem() {
        return stepOutItem;
    }
}
