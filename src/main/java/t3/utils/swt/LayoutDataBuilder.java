package t3.utils.swt;

/**
 * Layout data for controls in a grid: the same builder as {@link GridDataBuilder}.
 */
public final class LayoutDataBuilder {

    private LayoutDataBuilder() {
    }

    public static GridDataBuilder create() {
        return GridDataBuilder.create();
    }
}
