package app.eldanex.gui;

import org.eclipse.swt.widgets.Composite;

/**
 * Holds the "Learn more" label on the pop-up's background. Leaving it counts as leaving the
 * pop-up, as it does for the shell.
 */
class LinkComposite extends Composite {

    LinkComposite(PopupTooltip owner, Composite parent, int style) {
        super(parent, style);
        setBackground(parent.getBackground());
        addMouseTrackListener(new TooltipMouseTrackListener(owner));
    }
}
