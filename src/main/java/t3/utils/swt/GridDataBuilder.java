/*
 * Wraps one GridData that the chained setters modify in place and build hands out. create starts
 * with both alignments set to FILL, while createDefault keeps GridData's own defaults.
 */
package t3.utils.swt;

import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;

/**
 * Builds a GridData: create() fills its cell both ways, createDefault() starts from SWT's
 * defaults. fillDefaults and swtDefaults hand out JFace's factory for the callers written in its
 * style.
 */
public final class GridDataBuilder {

    /**
     * build returns this same object, not a copy. A setter called after build changes layout data
     * already given to a control, and two controls built from one builder share it.
     */
    private final GridData data = new GridData();

    private GridDataBuilder() {
    }

    public static GridDataBuilder create() {
        // Replaces GridData's default alignment of BEGINNING horizontally and CENTER vertically.
        return new GridDataBuilder().align(SWT.FILL, SWT.FILL);
    }

    public static GridDataBuilder createDefault() {
        return new GridDataBuilder();
    }

    public static GridDataFactory fillDefaults() {
        return GridDataFactory.fillDefaults();
    }

    public static GridDataFactory swtDefaults() {
        return GridDataFactory.swtDefaults();
    }

    public GridDataBuilder align(int horizontal, int vertical) {
        data.horizontalAlignment = horizontal;
        data.verticalAlignment = vertical;
        return this;
    }

    public GridDataBuilder grab(boolean horizontal, boolean vertical) {
        data.grabExcessHorizontalSpace = horizontal;
        data.grabExcessVerticalSpace = vertical;
        return this;
    }

    public GridDataBuilder hint(int width, int height) {
        data.widthHint = width;
        data.heightHint = height;
        return this;
    }

    public GridDataBuilder indent(int horizontal, int vertical) {
        data.horizontalIndent = horizontal;
        data.verticalIndent = vertical;
        return this;
    }

    public GridData build() {
        return data;
    }
}
