package t3.utils.tabs;

import java.util.Map;

import t3.utils.widgets.editor.DescriptorTab;

/**
 * A saved tab kind whose content is a {@link StageTab}.
 */
public abstract class StageTabBase extends TabDescriptor {

    protected StageTabBase() {
    }

    protected StageTabBase(Map preferences) {
        super(preferences);
    }

    public abstract StageTab createTab(StageTabContext context);

    @Override
    public Object open(DescriptorTab host) {
        return createTab(host);
    }
}
