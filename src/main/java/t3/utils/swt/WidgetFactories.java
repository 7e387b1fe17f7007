package t3.utils.swt;

/**
 * The shared control factories.
 */
public final class WidgetFactories {

    public static final ControlFactory TOOL_BAR = ControlFactory.INSTANCE;

    private WidgetFactories() {
    }
}
