package t3.utils.swtleak;

import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;

/**
 * A non-modal window listing the tracker's leaked resources by class; selecting a class shows the
 * allocation traces of its resources. It allocates no colors, fonts or images of its own, so
 * opening it adds no leaks.
 */
class LeakDialog {
	private final DisplayLeakTracker tracker;
	private final Shell              shell;
	private final Label              summary;
	private final Table              table;
	private final Text               traces;
	private MenuItem                 snapshotItem;
	private MenuItem                 clearItem;
	
	/**
	 * @param parent  The parent {@link Shell}.
	 * @param tracker The tracker whose leaks are shown.
	 * @param style   SWT shell style bits (Integers), or'ed together; an empty set gives a
	 *                resizable, non-modal window.
	 */
	LeakDialog(Shell parent, DisplayLeakTracker tracker, Set style) {
		this.tracker = tracker;
		
		int bits = 0;
		
		for (Iterator i = style.iterator(); i.hasNext(); ) {
			bits |= (Integer) i.next();
		}
		
		shell = new Shell(parent, bits == 0 ? SWT.SHELL_TRIM | SWT.MODELESS : bits);
		shell.setText("SWT Leaks");
		shell.setLayout(new GridLayout(1, false));
		// The tracker keeps this dialog until closeDialog; a window closed by the user must not be
		// reused.
		shell.addDisposeListener(e -> tracker.closeDialog());
		
		createMenu();
		
		summary = new Label(shell, SWT.NONE);
		summary.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		
		SashForm sash = new SashForm(shell, SWT.VERTICAL);
		sash.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		
		table = new Table(sash, SWT.BORDER | SWT.SINGLE | SWT.FULL_SELECTION);
		table.setHeaderVisible(true);
		new TableColumn(table, SWT.LEFT ).setText("Class");
		new TableColumn(table, SWT.RIGHT).setText("Count");
		table.addListener(SWT.Selection, e -> showTraces());
		
		traces = new Text(sash, SWT.BORDER | SWT.MULTI | SWT.READ_ONLY | SWT.V_SCROLL | SWT.H_SCROLL);
		sash.setWeights(new int[] { 1, 2 });
		
		Composite buttons = new Composite(shell, SWT.NONE);
		buttons.setLayout(new RowLayout());
		
		Button refresh = new Button(buttons, SWT.PUSH);
		refresh.setText("Refresh");
		refresh.addSelectionListener(new RefreshSelectionListener(this));
		
		Button report = new Button(buttons, SWT.PUSH);
		report.setText("Report");
		report.setToolTipText("Writes the summary, hot spots and allocation traces to the log");
		report.addSelectionListener(new ReportSelectionListener(this));
		
		// Opened later than the baseline, the dialog shows what was allocated since.
		refresh();
		shell.setSize(700, 500);
	}
	
	Shell getShell() {
		return shell;
	}
	
	void refresh() {
		tracker.findLeaks();
		fill();
	}
	
	void report() {
		// reportLeaks finds the leaks again, so the list shows what was reported.
		tracker.reportLeaks();
		fill();
	}
	
	void updateMenu() {
		snapshotItem.setEnabled(!tracker.getLeakedObjects().isEmpty());
		clearItem   .setEnabled(!tracker.getBaselineObjects().isEmpty());
		clearItem   .setText("Clear Baseline (" + tracker.getBaselineObjects().size() + " resources)");
	}
	
	private void createMenu() {
		Menu bar = new Menu(shell, SWT.BAR);
		shell.setMenuBar(bar);
		
		MenuItem leaks = new MenuItem(bar, SWT.CASCADE);
		leaks.setText("&Leaks");
		
		Menu menu = new Menu(shell, SWT.DROP_DOWN);
		leaks.setMenu(menu);
		menu.addMenuListener(new MenuShownListener(this));
		
		MenuItem refresh = new MenuItem(menu, SWT.PUSH);
		refresh.setText("&Refresh");
		refresh.addSelectionListener(new RefreshSelectionListener(this));
		
		MenuItem report = new MenuItem(menu, SWT.PUSH);
		report.setText("Re&port");
		report.addSelectionListener(new ReportSelectionListener(this));
		
		new MenuItem(menu, SWT.SEPARATOR);
		
		// The current leaks become the baseline, so only resources allocated from now on are listed.
		snapshotItem = new MenuItem(menu, SWT.PUSH);
		snapshotItem.setText("&Snapshot Baseline");
		snapshotItem.addListener(SWT.Selection, e -> {
			tracker.snapshotBaseline();
			fill();
		});
		
		// With no baseline every tracked resource of the display counts as a leak.
		clearItem = new MenuItem(menu, SWT.PUSH);
		clearItem.addListener(SWT.Selection, e -> {
			tracker.initFromDevice();
			fill();
		});
	}
	
	private void fill() {
		List leaked = tracker.getLeakedObjects();
		
		summary.setText(leaked.size() + " leaked native resources, " + tracker.getBaselineObjects().size() + " in the baseline");
		table.removeAll();
		traces.setText("");
		
		String text = DisplayLeakTracker.summarizeByClass(leaked);
		
		if (!text.isEmpty()) {
			// summarizeByClass gives one "class: count" line per class, sorted by name.
			for (String line : text.split("\n")) {
				int colon = line.lastIndexOf(": ");
				
				new TableItem(table, SWT.NONE).setText(new String[] { line.substring(0, colon), line.substring(colon + 2) });
			}
		}
		
		for (TableColumn column : table.getColumns()) {
			column.pack();
		}
	}
	
	private void showTraces() {
		if (table.getSelectionCount() == 0) {
			return;
		}
		
		String        className = table.getSelection()[0].getText(0);
		Iterator      errors    = tracker.getLeakedErrors().iterator();
		StringBuilder b         = new StringBuilder();
		
		// The two lists are parallel: each error was recorded when the object at the same index
		// was allocated.
		for (Iterator i = tracker.getLeakedObjects().iterator(); i.hasNext(); ) {
			Error error = (Error) errors.next();
			
			if (className.equals(i.next().getClass().getCanonicalName())) {
				b.append(DisplayLeakTracker.stackTraceText(error));
				b.append("\n\n");
			}
		}
		
		traces.setText(b.toString());
	}
}
