package t3.utils.widgets.editor;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

import t3.utils.tabs.StageTabContext;
import t3.utils.tabs.TabDescriptor;
import t3.utils.views.ViewContainer;

/**
 * An editor tab that shows a saved tab kind. It is the container the kind builds its content in,
 * and hands the kind's descriptor to the window when open tabs are saved.
 */
public class DescriptorTab extends EditorTab implements StageTabContext, ViewContainer {

    private final TabDescriptor descriptor;
    private final Object component;

    public DescriptorTab(EditorArea area, TabDescriptor descriptor) {
        super(area, descriptor.getType());
        this.descriptor = descriptor;
        try {
            this.component = descriptor.open(this);
        } catch (RuntimeException e) {
            // A kind that cannot be built leaves no empty tab behind, to be saved again on exit.
            dispose();
            throw e;
        }
        content.layout(true, true);
    }

    @Override
    public TabDescriptor getDescriptor() {
        return descriptor;
    }

    /** What the kind built: a TabPanel, a StageTab or a ViewComponent. */
    public Object getComponent() {
        return component;
    }

    @Override
    public Control getControl() {
        return component instanceof Control ? (Control) component : super.getControl();
    }

    @Override
    public Composite getComposite() {
        return content;
    }

    @Override
    public void close() {
        close(false);
    }
}
