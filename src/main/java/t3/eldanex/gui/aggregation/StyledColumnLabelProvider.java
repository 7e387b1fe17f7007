/*
 * Joins JFace ColumnLabelProvider with IStyledLabelProvider so subclasses can supply both styled
 * text and column colours.
 */
package t3.eldanex.gui.aggregation;

import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.DelegatingStyledCellLabelProvider;

public abstract class StyledColumnLabelProvider extends ColumnLabelProvider implements 
        DelegatingStyledCellLabelProvider.IStyledLabelProvider {
    
}
