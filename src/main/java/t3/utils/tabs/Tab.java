package t3.utils.tabs;

import java.util.Map;

import t3.utils.widgets.editor.DescriptorTab;

/**
 * A saved tab kind whose content is a {@link TabPanel}.
 */
public abstract class Tab extends TabDescriptor {

    protected Tab() {
    }

    protected Tab(Map preferences) {
        super(preferences);
    }

    public abstract TabPanel createTabPanel(TabContainer container);

    @Override
    public Object open(DescriptorTab host) {
        return createTabPanel(host);
    }
}
