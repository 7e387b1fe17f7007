/*
 * Toolbar panel showing an icon and a wrapping message centred between two stretching spacers,
 * plus a Run tool item whose listener is given this panel. build and buildToolbar create the
 * labels and the tool item that setMessage, setBackground and setEnabled use, so both must run
 * first. The refresh runnable is only stored here, in a protected field.
 */
package t3.eldanex.gui.aggregation;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.ToolItem;

import app.utils.docsview.ToolbarPanel;
import t3.utils.swt.GridDataBuilder;
import t3.utils.swt.GridLayoutBuilder;

public class RunStatusPanel extends ToolbarPanel {

    protected Runnable refreshAction;
    protected Label    messageLabel;
    protected Label    iconLabel;
    protected Label    topSpacer;
    protected Label    bottomSpacer;
    protected ToolItem runItem;

    public RunStatusPanel( Composite parent, Runnable refresh ) {
        super( parent, true );
        this.refreshAction = refresh;
    }

    @Override
    protected void build() {
        // One column: top spacer, icon, message, bottom spacer, stacked vertically; both spacers
        // grab extra vertical space and share it, which keeps the icon and message in the middle.
        content.setLayout( GridLayoutBuilder.create().columns( 1 ).build() );
        topSpacer = new Label( content, SWT.NONE );
        topSpacer.setLayoutData(
                        GridDataBuilder.create().align( SWT.FILL,
                                                SWT.FILL ).
                                grab( true, true ).build() );
        iconLabel = new Label( content, SWT.NONE );
        iconLabel.setImage( t3.utils.gui.icons.SliderDotImages.getImage(t3.utils.gui.icons.SliderDotState.Info) );
        iconLabel.setLayoutData(
                GridDataBuilder.create().align( SWT.FILL,
                                        SWT.CENTER ).
                        grab( true, false ).build() );
        iconLabel.setAlignment( SWT.CENTER );
        // SWT.WRAP lets a long message break onto several lines instead of widening the panel.
        messageLabel = new Label( content, SWT.WRAP );
        messageLabel.setLayoutData(
                GridDataBuilder.create().align( SWT.CENTER, SWT.CENTER ).
                        grab( true, false ).build() );
        messageLabel.setAlignment( SWT.CENTER );
        bottomSpacer = new Label( content, SWT.NONE );
        bottomSpacer.setLayoutData(
                        GridDataBuilder.create().align( SWT.FILL,
                                                SWT.FILL ).
                                grab( true, true ).build() );
    }

    public void setMessage( String msg ) {
        messageLabel.setText( msg );
        // Relays out the parent and all its descendants so the label's new size, which may add
        // wrapped lines, takes effect.
        messageLabel.getParent().layout( true, true );
    }

    @Override
    protected void buildToolbar() {
        runItem = new ToolItem( toolBar, SWT.PUSH );
        runItem.setImage( t3.utils.gui.icons.SliderDotImages.getImage(t3.utils.gui.icons.SliderDotState.Run) );
        runItem.setToolTipText( "Run" );
        runItem.addSelectionListener( new RunCallbackListener( this ) );
    }

    @Override
    public void setBackground( Color color ) {
        // Each label gets the same colour so that no patch of the old background stays around it.
        super.setBackground( color );
        messageLabel.setBackground( color );
        iconLabel.setBackground( color );
        topSpacer.setBackground( color );
        bottomSpacer.setBackground( color );
    }

    @Override
    public void setEnabled( boolean enabledFlag ) {
        // The Run tool item is enabled or disabled together with the panel.
        super.setEnabled( enabledFlag );
        runItem.setEnabled( enabledFlag );
    }
}
