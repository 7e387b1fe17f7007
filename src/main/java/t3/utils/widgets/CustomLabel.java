package t3.utils.widgets;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;

/**
 * A label that paints its own text, so the colours set on it are used on every platform (native
 * labels ignore some of them). Being a Control itself, it can be compared with the control
 * under the pointer.
 */
public class CustomLabel extends Canvas {

    private static final int MARGIN = 2;

    private String text = "";

    public CustomLabel(Composite parent, int style) {
        super(parent, style | SWT.DOUBLE_BUFFERED);
        addPaintListener(event -> {
            event.gc.setForeground(getForeground());
            event.gc.drawText(text, MARGIN, MARGIN, true);
        });
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text == null ? "" : text;
        redraw();
    }

    @Override
    public Point computeSize(int widthHint, int heightHint, boolean changed) {
        GC gc = new GC(this);
        Point extent;
        try {
            gc.setFont(getFont());
            extent = gc.textExtent(text);
        } finally {
            gc.dispose();
        }
        int width = widthHint == SWT.DEFAULT ? extent.x + 2 * MARGIN : widthHint;
        int height = heightHint == SWT.DEFAULT ? extent.y + 2 * MARGIN : heightHint;
        return new Point(width, height);
    }
}
