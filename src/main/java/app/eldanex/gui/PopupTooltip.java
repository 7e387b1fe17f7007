package app.eldanex.gui;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Cursor;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

import t3.utils.PlatformUtils;
import t3.utils.gui.Colors;
import t3.utils.gui.LayoutFactory;
import t3.utils.gui.theming.Theme;
import t3.utils.gui.theming.ThemeOptions;
import t3.utils.widgets.CustomLabel;
import t3.utils.swt.GridLayoutBuilder;
import t3.utils.swt.SwtUtil;

/**
 * Small popup shell shown just right of the given point, with a text and an optional "Learn more" link.
 */
public class PopupTooltip {

    final Shell shell;
    final CustomLabel textLabel;
    CustomLabel linkLabel;
    /** The address "Learn more" opens; given by the owner that shows the link. */
    final String learnMoreUrl;

    /**
     * Each instance creates its own cursor, which is released only by dispose.
     */
    protected final Cursor handCursor = new Cursor(Display.getDefault(), SWT.CURSOR_HAND);

    /**
     * Static, so it is resolved when the class loads. Display.getCurrent() is null off the UI
     * thread, so this class must first be used on the UI thread.
     */
    private final static Color borderColor = Theme.getColor("smooth-border", Display.getCurrent().getSystemColor(SWT.COLOR_WHITE));
    public PopupTooltip(final Point p, final Shell parent, final String text, final boolean showLink, final String learnMoreUrl) {
        this.learnMoreUrl = learnMoreUrl;

        // A tool shell with no title bar or border; the border is either painted below or left
        // out.
        shell = new Shell( parent, SWT.TOOL | SWT.NO_TRIM);
        shell.setBackground(parent.getDisplay().getSystemColor(SWT.COLOR_INFO_BACKGROUND));
        shell.setForeground(parent.getDisplay().getSystemColor(SWT.COLOR_INFO_FOREGROUND));
        shell.setLayout(GridLayoutBuilder.create().build());
        shell.addMouseListener( new TooltipShellMouseListener( this, parent));

        // On Windows with smooth borders enabled, paints a 2-pixel outline in the theme color over
        // the full shell bounds.
        if( PlatformUtils.isWindows() && ThemeOptions.INSTANCE.isSmoothBorderEnabled() )
            shell.addPaintListener((PaintEvent e) -> {
                GC gc = e.gc;
                gc.setLineWidth(2);
                gc.setForeground( borderColor );
                Rectangle r = shell.getBounds();
                gc.drawRectangle(0, 0, r.width, r.height );
            });

        shell.addMouseTrackListener( new TooltipMouseTrackListener( this ));

        // Shifts the popup right by 10 units scaled for the display. For example, a point of (100,
        // 50) gives x = 100 + scale(10) and y = 50.
        shell.setLocation( p.x + SwtUtil.scale( 10 ), p.y);

        // text is the body text; the link label always reads "Learn more".
        textLabel = new CustomLabel( shell, SWT.NONE);
        textLabel.setText(text);
        textLabel.setBackground( shell.getBackground());
        textLabel.setForeground(Display.getDefault().getSystemColor(SWT.COLOR_INFO_FOREGROUND));
        textLabel.addMouseListener( new TooltipTextMouseListener(this));

        if( showLink ) {
            LinkComposite linkComposite = new LinkComposite( this, shell, SWT.NONE );
            linkComposite.setLayout( LayoutFactory.createGridLayout( 1 ) );

            linkLabel = new CustomLabel( linkComposite, SWT.NONE );
            linkLabel.setText( "Learn more" );
            linkLabel.setForeground( Theme.getColor( "links", Colors.rgb( 68, 128, 234 )) );
            linkLabel.setBackground( shell.getBackground() );

            // The hand cursor is set when the pointer enters the label.
            linkLabel.addListener( SWT.MouseEnter, event -> linkLabel.setCursor( handCursor ) );
            linkLabel.addMouseListener( new LearnMoreMouseListener( this ) );
        }
        // Packs before showing so the shell is sized to its labels.
        shell.pack(true);

        shell.setVisible(true);

    }

    /**
     * The cursor is released even when the shell is already gone, e.g. with its parent.
     */
    public void dispose() {

        handCursor.dispose();
        if( SwtUtil.isDisposed( shell )) return;
        shell.dispose();
    }
    public boolean isDisposed() {
        return SwtUtil.isDisposed( shell );
    }

    /**
     * Must run on the UI thread. Only the shell and the two labels count, not the link composite.
     * A pointer outside every control gives null, which must not match an absent link label.
     */
    public boolean isCursorInside() {
        Control cursorControl = Display.getCurrent().getCursorControl();
        return cursorControl != null && (cursorControl == shell ||
                cursorControl == textLabel ||
                cursorControl == linkLabel);
    }
}
