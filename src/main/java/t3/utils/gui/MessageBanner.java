package t3.utils.gui;

import java.util.function.Consumer;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

import t3.utils.gui.icons.SliderDotImages;
import t3.utils.gui.icons.SliderDotState;
import t3.utils.swt.GridDataBuilder;
import t3.utils.swt.GridLayoutBuilder;

/**
 * A one-line message with an icon in front, e.g. a warning above a dialog's buttons. A click on it
 * is handed to the owner's action.
 */
public class MessageBanner extends Composite {

    public MessageBanner(Composite parent, String message, SliderDotState icon, Consumer<MouseEvent> onAction) {
        super(parent, SWT.NONE);
        setLayout(GridLayoutBuilder.fillDefaults().numColumns(2).margins(5, 5).create());
        setLayoutData(GridDataBuilder.fillDefaults().align(SWT.FILL, SWT.CENTER).grab(true, false).create());

        Label iconLabel = new Label(this, SWT.NONE);
        iconLabel.setImage(SliderDotImages.getImage(icon));
        Label textLabel = new Label(this, SWT.WRAP);
        textLabel.setText(message);
        textLabel.setLayoutData(GridDataBuilder.fillDefaults().align(SWT.FILL, SWT.CENTER).grab(true, false).create());

        MouseListener click = MouseListener.mouseDownAdapter(onAction);
        addMouseListener(click);
        iconLabel.addMouseListener(click);
        textLabel.addMouseListener(click);
    }

    /**
     * A hidden banner also leaves the layout, so the lines around it close up.
     */
    @Override
    public void setVisible(boolean visible) {
        super.setVisible(visible);
        if (getLayoutData() instanceof GridData) {
            ((GridData) getLayoutData()).exclude = !visible;
        }
    }
}
