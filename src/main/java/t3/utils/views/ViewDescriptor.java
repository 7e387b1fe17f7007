/*
 * A view kind opens by passing the hosting editor tab, itself a ViewContainer, to createComponent;
 * the built component is returned as the tab's content.
 */
package t3.utils.views;

import java.util.Map;

import t3.utils.tabs.TabDescriptor;
import t3.utils.widgets.editor.DescriptorTab;

/**
 * A saved view kind whose content is a {@link ViewComponent}.
 */
public abstract class ViewDescriptor extends TabDescriptor {

    protected ViewDescriptor() {
    }

    protected ViewDescriptor(Map preferences) {
        super(preferences);
    }

    public abstract ViewComponent createComponent(ViewContainer container);

    @Override
    public Object open(DescriptorTab host) {
        return createComponent(host);
    }
}
