package t3.diff.gui.fields;

import java.util.Collection;
import java.util.List;

import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.CheckboxTableViewer;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;

import t3.eldanex.gui.chatGPT.schema.FieldSchema;
import t3.utils.swt.GridDataBuilder;
import t3.utils.swt.GridLayoutBuilder;
import t3.utils.swt.WidgetFactories;

/**
 * A check list of fields where the user includes or excludes each one, with Include All and
 * Exclude All on a tool bar above it and a footer below. A checked field is one not excluded.
 */
public abstract class FieldSelectorBase extends Composite {

    protected final List<FieldSchema> fieldNodes;
    protected CheckboxTableViewer fieldViewer;
    protected ToolItem includeAllItem;
    protected ToolItem excludeAllItem;

    /**
     * Builds the tool bar, the list and the footer. It does not call refreshSelection, which
     * subclasses may override with fields set after this constructor.
     */
    protected FieldSelectorBase(Composite parent, List<FieldSchema> nodes) {
        super(parent, SWT.NONE);
        this.fieldNodes = nodes;
        setLayout(GridLayoutBuilder.fillDefaults().create());
        createToolBar(this);
        createContent(this);
        createFooter(this);
    }

    public void createToolBar(Composite parent) {
        fillToolBar((ToolBar) WidgetFactories.TOOL_BAR.create(createToolBarContainer(parent)));
    }

    protected Composite createToolBarContainer(Composite parent) {
        Composite container = new Composite(parent, SWT.NONE);
        container.setLayout(GridLayoutBuilder.fillDefaults().create());
        container.setLayoutData(GridDataBuilder.fillDefaults().grab(true, false).create());
        return container;
    }

    protected void fillToolBar(ToolBar bar) {
        includeAllItem = new ToolItem(bar, SWT.PUSH);
        includeAllItem.setText("Include All");
        includeAllItem.addListener(SWT.Selection, event -> setAllChecked(true));
        excludeAllItem = new ToolItem(bar, SWT.PUSH);
        excludeAllItem.setText("Exclude All");
        excludeAllItem.addListener(SWT.Selection, event -> setAllChecked(false));
        enableNavigation();
    }

    public void createContent(Composite parent) {
        fieldViewer = CheckboxTableViewer.newCheckList(parent, SWT.BORDER | SWT.V_SCROLL);
        fieldViewer.getControl().setLayoutData(GridDataBuilder.fillDefaults().grab(true, true).hint(SWT.DEFAULT, 160).create());
        fieldViewer.setContentProvider(ArrayContentProvider.getInstance());
        fieldViewer.setLabelProvider(new LabelProvider() {
            @Override
            public String getText(Object element) {
                FieldSchema field = (FieldSchema) element;
                return field.getFieldName() + " (" + field.getType() + ")";
            }
        });
        fieldViewer.setInput(fieldNodes);
        refresh();
        fieldViewer.addCheckStateListener(event -> refreshSelection());
    }

    public void createFooter(Composite parent) {
    }

    private void setAllChecked(boolean checked) {
        if (fieldViewer == null) return;
        fieldViewer.setAllChecked(checked);
        refreshSelection();
    }

    /**
     * Include All is offered while a field is excluded, Exclude All while one is included.
     */
    public void enableNavigation() {
        if (includeAllItem == null || excludeAllItem == null) return;
        includeAllItem.setEnabled(fieldNodes.stream().anyMatch(node -> !node.isIncluded()));
        excludeAllItem.setEnabled(fieldNodes.stream().anyMatch(FieldSchema::isIncluded));
    }

    /**
     * Shows each field's current choice.
     */
    public void refresh() {
        if (fieldViewer == null) return;
        fieldViewer.refresh();
        for (FieldSchema node : fieldNodes) {
            fieldViewer.setChecked(node, node.isIncluded());
        }
    }

    /**
     * Takes the checks into the fields.
     */
    public void refreshSelection() {
        if (fieldViewer != null) {
            for (FieldSchema node : fieldNodes) {
                node.setExcluded(!fieldViewer.getChecked(node));
            }
        }
        enableNavigation();
    }

    protected Collection<String> getIncludedFieldNames() {
        return fieldNodes.stream().filter(FieldSchema::isIncluded).map(FieldSchema::getFieldName).toList();
    }
}
