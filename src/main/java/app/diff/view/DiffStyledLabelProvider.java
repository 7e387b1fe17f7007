package app.diff.view;

import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.DelegatingStyledCellLabelProvider.IStyledLabelProvider;
import org.eclipse.jface.viewers.StyledString;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.Display;

import app.diff.match.DiffContext;
import app.diff.match.FieldMode;
import t3.utils.FieldVisitor;
import t3.utils.document.DiffLeaf;
import t3.utils.document.FieldNode;
import t3.utils.gui.theming.Theme;

/**
 * A label provider which varies the tree row style according to whether it is one of the matching or excluded fields.
 *
 * <p>Rows which are not excluded are coloured according to their merge mode.
 */
public class DiffStyledLabelProvider extends ColumnLabelProvider implements IStyledLabelProvider {

  protected DiffContext selectedField;
  protected DiffContext specificField;
  protected DiffContext ignoredField;
  protected FieldMode fieldMode;
  protected Color matchColor;
  protected Color matchTextColor;

  // Visitor to identify nodes and format item content, adapted to the specific diff type
  protected FieldVisitor formatter;

  /**
   * Create a new label provider
   * 
   * @param selectedField the set of fields that are currently being used to match
   */
  public DiffStyledLabelProvider(FieldVisitor formatter, DiffContext selectedField, FieldMode fieldMode, DiffContext specificField,
      DiffContext ignoredField) {
    // Each context passed in is wrapped in a new DiffContext instance rather than stored as given.
    setSelectedField(selectedField);
    setSpecificField(specificField);
    setIgnoredField(ignoredField);
    this.fieldMode = fieldMode;
    this.formatter = formatter;
    Display display = Display.getDefault();
    this.matchColor = display.getSystemColor(SWT.COLOR_DARK_GRAY);
    this.matchTextColor = Theme.getColor("dcs-match-field-text", display.getSystemColor(SWT.COLOR_BLUE));
  }

  public void setFormatter(FieldVisitor formatter) {
    this.formatter = formatter;
  }

  @Override
  public Color getBackground(Object element) {

    Color background = null;

    if (element instanceof FieldNode) {
      FieldNode node = (FieldNode) element;
      // ignoredField is dereferenced for every FieldNode, so it must be set before rows are
      // painted. Excluded nodes and nodes without a merge mode share one background.
      if (ignoredField.isExcluded(node) || node.getMergeMode() == null) {
        background = Theme.getColor("tertiary-background", Theme.getColor("dcs-field-excluded-background", Display.getDefault().getSystemColor(SWT.COLOR_GRAY)));
      } else {
        // A null sync colour falls through to the default background below.
        background = ((FieldNode) element).getMergeMode().getSyncColour();
      }
    }
    // Fall back to the default colour
    if (background == null) {
      return super.getBackground(element);
    }
    return background;
  }

  @Override
  public Color getForeground(Object element) {
    Color foregroundColour;
    
    // Elements that are not field nodes keep the default foreground.
    if (!(element instanceof FieldNode)) {
        return super.getForeground(element);
      }
      
      foregroundColour = Theme.getColor("text", Display.getDefault().getSystemColor(SWT.COLOR_BLACK));
      // No highlighting of document roots
      if (element instanceof DiffLeaf) {
        return foregroundColour;
      }

      String qname = ((FieldNode) element).getQualifiedName();
      // Fields used for matching get the match text colour in every mode, checked before the
      // field-mode rules.
      if (selectedField.containsField(qname)) {
        return matchTextColor;
      }
      
      if (fieldMode == FieldMode.ALL_FIELDS) {
        return foregroundColour;
      } else if (fieldMode == FieldMode.SPECIFIC_FIELDS) {
        if (specificField.containsField(qname)) {
          return foregroundColour;
        }
        if (selectedField.containsField(qname)) {
          return foregroundColour;
        }
        return matchColor;
      } else if (fieldMode == FieldMode.IGNORE_FIELDS) {
        if (ignoredField.containsField(qname)) {
          return matchColor;
        }
        return foregroundColour;
      }
    // A null or unlisted field mode leaves normal text.
    return foregroundColour;
  }

  @Override
  public StyledString getStyledText(Object element) {
    String text = DiffItemFormatter.formatItemText(element, formatter);

    // The string carries no style ranges; only the formatted plain text is shown.
    StyledString styledText = new StyledString(text);
    return styledText;
  }

  public void setSelectedField(DiffContext context) {
    this.selectedField = new DiffContext(context);
  }

  /**
   * @param currentFieldMode the fieldMode to set
   */
  public void setFieldMode(FieldMode currentFieldMode) {
    this.fieldMode = currentFieldMode;
  }

  /**
   * Null clears the context. Rendering code then must not reach a mode that reads it.
   */
  public void setSpecificField(DiffContext context) {
    if (context == null) {
      specificField = null;
      return;
    }
    this.specificField = new DiffContext(context);
  }

  /**
   * Null clears the context. getBackground reads ignoredField for every FieldNode, so it must be
   * set again before painting.
   */
  public void setIgnoredField(DiffContext context) {
    if (context == null) {
      ignoredField = null;
      return;
    }
    this.ignoredField = new DiffContext(context);
  }
}
