package t3.utils.gui.dialogs.settings;

import java.util.EnumMap;
import java.util.Map;
import java.util.function.Supplier;

import org.apache.commons.math3.util.Pair;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.List;
import org.eclipse.swt.widgets.Shell;

import t3.utils.gui.dialogs.settings.pages.SettingsPage;
import t3.utils.gui.translation.labels.DeferredLabelHost;
import t3.utils.swt.GridDataBuilder;
import t3.utils.swt.GridLayoutBuilder;

/**
 * The program's settings: a list of pages on the left, the chosen page on the right. OK saves
 * every page that was shown; a page that refuses its input stays in front.
 */
public class SettingsDialog extends Dialog implements DeferredLabelHost {

    /**
     * A page of the dialog: a control that saves its input on OK.
     */
    public interface Page {

        Control getControl();

        /**
         * Saves the input; false when it is not valid, and the dialog stays open.
         */
        boolean performOk();
    }

    private final Map<SettingsPage, Page> pages = new EnumMap<>(SettingsPage.class);
    private SettingsPage selected;
    private Composite stack;
    private List pageList;

    public SettingsDialog(Shell parentShell, SettingsPage page) {
        super(parentShell);
        setShellStyle(getShellStyle() | SWT.RESIZE);
        this.selected = page;
    }

    public static void open(Shell shell, SettingsPage page) {
        new SettingsDialog(shell, page).open();
    }

    @Override
    protected void configureShell(Shell shell) {
        super.configureShell(shell);
        shell.setText("Settings");
    }

    @Override
    protected Control createDialogArea(Composite parent) {
        Composite area = (Composite) super.createDialogArea(parent);
        area.setLayout(GridLayoutBuilder.create().columns(2).build());
        pageList = new List(area, SWT.BORDER | SWT.SINGLE);
        pageList.setLayoutData(GridDataBuilder.create().align(SWT.FILL, SWT.FILL).grab(false, true).hint(140, SWT.DEFAULT).build());
        for (SettingsPage page : SettingsPage.values()) pageList.add(page.getTitle());
        pageList.addListener(SWT.Selection, e -> showPage(SettingsPage.values()[pageList.getSelectionIndex()]));
        stack = new Composite(area, SWT.NONE);
        stack.setLayout(new StackLayout());
        stack.setLayoutData(GridDataBuilder.create().align(SWT.FILL, SWT.FILL).grab(true, true).hint(460, SWT.DEFAULT).build());
        showPage(selected);
        return area;
    }

    private void showPage(SettingsPage page) {
        selected = page;
        pageList.select(page.ordinal());
        Page shown = pages.computeIfAbsent(page, p -> p.createPage(stack, this));
        ((StackLayout) stack.getLayout()).topControl = shown.getControl();
        stack.layout(true, true);
    }

    /**
     * The program ships no translations, so each label keeps its original text.
     */
    @Override
    public void addLabel(Supplier<Pair<String, Control>> label) {
        label.get();
    }

    @Override
    protected void okPressed() {
        for (Map.Entry<SettingsPage, Page> page : pages.entrySet()) {
            if (!page.getValue().performOk()) {
                showPage(page.getKey());
                return;
            }
        }
        super.okPressed();
    }
}
