package t3.eldanex.gui.chatGPT.prompt;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.ToolBar;

import t3.eldanex.gui.chatGPT.schema.FieldSchema;
import t3.eldanex.gui.chatGPT.schema.SchemaEntry;
import t3.diff.gui.fields.FieldSelectorBase;
import t3.utils.swt.LayoutDataBuilder;
import t3.utils.swt.WidgetFactories;

/**
 * Per-collection field-selection panel rendered inside the schema
 * field-selection dialog. Wraps {@link FieldSelectorBase} with a no-op footer
 * and a per-collection {@link SchemaEntry}.
 * <p>
 * Two inherited toolbar items are always kept enabled.
 */
public class SchemaFieldPanel extends FieldSelectorBase
{
    /** The schema entry backing this panel. */
    private final SchemaEntry fieldSet;

    /**
     * @param parent the parent composite
     * @param entry  the field set whose fields to display
     */
    public SchemaFieldPanel(Composite parent, SchemaEntry entry)
    {
        // The node list comes from the entry, so this panel edits the entry's fields.
        super(parent, entry.getFieldNodes());
        this.fieldSet = entry;
        // Names are applied only when the base class created a viewer.
        if (this.fieldViewer != null) this.applyFieldSelection(entry.getFieldNames(true));
        // Runs even without a viewer, so the entry's included flags always match the nodes' state
        // after construction.
        this.refreshSelection();
    }

    @Override
    public void createContent(Composite parent)
    {
        super.createContent(parent);
    }

    /** {@inheritDoc} No-op for this panel; the parent dialog owns the footer. */
    @Override
    public void createFooter(Composite parent)
    {
        // Do nothing. Parent dialog manages the footer.
    }

    /**
     * Marks the nodes whose field names are in the given collection as not
     * excluded, then refreshes the panel.
     *
     * @param includedFieldNames names of the fields to mark; {@code null} is ignored
     */
    public void applyFieldSelection(Collection includedFieldNames)
    {
        if (null == includedFieldNames) return;

        // This only clears exclusion; nodes whose names are not listed keep their current state.
        this.fieldNodes.stream()
            .filter(node -> includedFieldNames.contains(node.getFieldName()))
            .forEach(node -> node.setExcluded(false));

        this.refresh();
    }

    /**
     * {@inheritDoc}
     * <p>Builds the toolbar inside its own container.</p>
     */
    @Override
    public void createToolBar(Composite parent)
    {
        final Composite container = createToolBarContainer(parent);
        final ToolBar bar = (ToolBar) WidgetFactories.TOOL_BAR.create(container);
        bar.setLayoutData(LayoutDataBuilder.create().build());
        fillToolBar(bar);
    }

    /**
     * {@inheritDoc}
     * <p>Keeps both toolbar items enabled.</p>
     */
    @Override
    public void enableNavigation()
    {
        // Set unconditionally so both items stay enabled.
        this.includeAllItem.setEnabled(true);
        this.excludeAllItem.setEnabled(true);
    }

    /** {@inheritDoc} Also copies the included state onto the backing {@link SchemaEntry}'s fields. */
    @Override
    public void refreshSelection()
    {
        super.refreshSelection();

        // Copied into a set for constant-time lookups in the loop below.
        final Set selectedFieldNames = new HashSet<>(this.getIncludedFieldNames());

        for (final FieldSchema pf : this.fieldSet.getFields())
        {
            // Every field is overwritten, so a field missing from the included names becomes
            // excluded.
            pf.setIncluded(selectedFieldNames.contains(pf.getFieldName()));
        }
    }
}
