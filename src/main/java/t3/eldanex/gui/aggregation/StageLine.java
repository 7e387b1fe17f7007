package t3.eldanex.gui.aggregation;

import t3.utils.persist.Persistable;

/**
 * One line of a stage specification, held by the stage it belongs to.
 */
public class StageLine {

    final Persistable parent;
    final StageEntry stage;
    final String text;

    StageLine(Persistable parent, StageEntry stage, String text) {
        this.parent = parent;
        this.stage = stage;
        this.text = text;
    }

    public String getText() {
        return text;
    }
}
