/*
 * Toolbar panel holding one timestamp widget that is given the callback, and an Execute button
 * that starts disabled while build also disables the whole toolbar. The constructor calls build
 * itself after the base constructor, to which it passes false. setTime only forwards to the
 * widget, so it needs build to have run.
 */
package t3.eldanex.gui.aggregation;

import java.time.LocalDateTime;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.ToolItem;

import app.utils.docsview.ToolbarPanel;
import t3.utils.gui.icons.SliderDotImages;
import t3.utils.gui.icons.SliderDotState;
import t3.utils.swt.GridLayoutBuilder;
import t3.utils.ui.TimestampWidget;

public class TimestampPanel extends ToolbarPanel {

    protected Runnable callback;
    private   TimestampWidget clock;

    public TimestampPanel( Composite parent, Runnable callback ) {
        super( parent, false );
        this.callback = callback;
        build();
    }

    @Override
    protected void build() {
        content.setLayout( GridLayoutBuilder.create().margins( 0, 0 ).columns( 1 ).build() );
        clock = new TimestampWidget( content, SWT.NONE, true, true, callback );
        toolBar.setEnabled( false );
    }

    @Override
    protected void buildToolbar() {
        ToolItem runItem = new ToolItem( toolBar, SWT.PUSH );
        runItem.setImage( SliderDotImages.getImage(SliderDotState.Run) );
        runItem.setToolTipText( "Execute" );
        runItem.setEnabled( false );
        // The base toolbar items are added after the Execute item, so Execute comes first.
        super.buildToolbar();
    }

    public void setTime( LocalDateTime time ) {
        clock.setTime( time );
    }
}
