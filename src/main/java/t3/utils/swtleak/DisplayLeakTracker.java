package t3.utils.swtleak;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.eclipse.swt.graphics.DeviceData;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.pmw.tinylog.Logger;

/**
 * Tracks the native SWT resources of its own Display. Resources identical to a baseline object are
 * ignored. Every other tracked allocation counts as a leak and is paired with the Error recorded
 * when it was allocated.
 */
public class DisplayLeakTracker {
	private final Display display;
	private List       baselineObjects;
	private List       leakedErrors;
	private List       leakedObjects;
	private LeakDialog dialog;
	
	/**
	 * Simple constructor; the {@link Display} will be created.
	 */
	public DisplayLeakTracker() {
		// SWT records allocations only if tracking is set in the DeviceData before the Display is
		// created; setting it afterwards records nothing.
		DeviceData deviceData = new DeviceData();
		deviceData.tracking = true;
		display = new Display(deviceData);
		// The new Display is bound to this thread, so Display.getCurrent() returns it. With an
		// empty baseline, every allocation made so far is reported as a leak.
		initFromDevice();
	}
	
	/**
	 * @return this tracker's {@link Display}.
	 */
	public Display getDisplay() {
		return display;
	}
	
	/**
	 * @return the current baseline objects; resources matching these will be ignored as leaks.
	 */
	public List getBaselineObjects() {
		return baselineObjects;
	}
	
	/**
	 * @return the current errors associated with each leaked resource.
	 */
	public List getLeakedErrors() {
		return leakedErrors;
	}
	
	/**
	 * @return the current leaked resources.
	 */
	public List getLeakedObjects() {
		return leakedObjects;
	}
	
	/**
	 * Sets the baseline objects to the current objects; current leaks are forgotten.
	 */
	public void snapshotBaseline() {
		DeviceData deviceData = display.getDeviceData();
		
		if (deviceData == null) {
			Logger.error("Display device data is 'null'. Aborting.");
			
			return;
		}
		
		if (!deviceData.tracking) {
			Logger.error("Display device is not tracking allocations. Aborting.");
			
			return;
		}
		
		// The list is a view of the array SWT returned, and findLeaks compares its entries by
		// identity.
		this.baselineObjects = Arrays.asList(deviceData.objects);
		this.leakedErrors    = Collections.emptyList();
		this.leakedObjects   = Collections.emptyList();
	}

	/**
	 * Clears the baseline; all objects of the current display's device are
	 * treated as leaks.
	 */
	public void initFromDevice() {
		// Display.getCurrent() is null on a thread that has no display, so this must run on the UI
		// thread.
		DeviceData deviceData = Display.getCurrent().getDeviceData();
		
		this.baselineObjects = Collections.emptyList();
		this.leakedErrors    = Arrays.asList(deviceData.errors);
		this.leakedObjects   = Arrays.asList(deviceData.objects);
	}

	/**
	 * Examines the underlying device's resource allocations.
	 */
	public void findLeaks() {
		if (display.isDisposed()) {
			Logger.error("Display has been disposed. Aborting.");
			
			return;
		}
		
		DeviceData deviceData = display.getDeviceData();
		
		if (deviceData == null) {
			Logger.error("Display device data is 'null'. Aborting.");
			
			return;
		}
		
		if (!deviceData.tracking) {
			Logger.error("Display device is not tracking allocations. Aborting.");
			
			return;
		}
		
		// This is an identity set. A resource that equals() a baseline one, such as a Color with
		// the same RGB, is still a separate allocation and is reported.
		Set  baseline           = Collections.newSetFromMap(new IdentityHashMap());
		
		baseline.addAll(baselineObjects);
		
		List currentErrors      = new LinkedList();
		List currentAllocations = new LinkedList();
		
		Object[] objects = deviceData.objects;
		
		// objects and errors are parallel arrays. Index i pairs each resource with the Error
		// captured at its allocation, and both lists keep that pairing.
		for (int i = 0; i < objects.length; i++) {
			Object resource = objects[i];
			
			if (baseline.contains(resource)) {
				continue;
			}
			
			currentAllocations.add(resource);
			currentErrors     .add(deviceData.errors[i]);
		}
		
		this.leakedErrors  = currentErrors;
		this.leakedObjects = currentAllocations;
	}
	
	/**
	 * Examines the underlying device's resource allocations and logs the leak
	 * summary. Any 'hot spots' of resource allocation are coalesced and logged.
	 */
	public void reportLeaks() {
		findLeaks();
		
		logLeakSummary();
		
		logHotSpots();
	}
	
	/**
	 * Logs the current leak summary.
	 */
	public void logLeakSummary() {
		if (leakedObjects.isEmpty()) {
			Logger.info("There are no additional native SWT resource allocations.");
		}
		else {
			Logger.warn(
				"There are "
				+ leakedObjects.size()
				+ " additional native SWT resource allocations:\n"
				+ summarizeByClass(leakedObjects)
			);
		}
	}
	
	/**
	 * Logs the current 'hot spots' of resource allocation. A 'hot spot' is a 
	 * stack trace leading to an allocation which occurs multiple times. Even 
	 * when a leaking method has been called only once, it may leak resources 
	 * multiple times. E.g., when a method leaks three elements of a tree, the 
	 * stack trace representing that leak will occur thrice.
	 */
	public void logHotSpots() {
		// Hot spots are numbered in HashMap iteration order, so the numbers can differ between
		// runs.
		Map  groups   = groupByTrace(leakedErrors);
		int  i        = 0;
		List hotSpotErrors = new LinkedList();
		
		for (Iterator j = groups.keySet().iterator(); j.hasNext(); ) {
			String trace = (String) j.next();
			List   errs  = (List)   groups.get(trace);
			
			if (errs.size() < 2) {
				continue;
			}
			
			i++;
			
			// Only the errors from hot spots go into the two trees below; single allocations are
			// left out.
			hotSpotErrors.addAll(errs);
			
			String message =
				"Resource allocation hot spot ("
				+ i
				+ ") leaked " 
				+ errs.size()
				+ " native SWT resources:\n"
				+ trace
			;
			
			Logger.error(message);
		}
		
		if (!hotSpotErrors.isEmpty()) {
			Logger.error("Allocation traces, root first:\n"            + treeText(buildTraceTree(hotSpotErrors, true )));
			Logger.error("Allocation traces, allocation calls first:\n" + treeText(buildTraceTree(hotSpotErrors, false)));
		}
	}
	
	/**
	 * Summarizes the supplied objects as a newline-delimited list of class
	 * names and counts.
	 * 
	 * @param objects The objects to summarize.
	 * 
	 * @return the {@link String} described above.
	 */
	public static String summarizeByClass(List objects) {
		// For two colors and one font the result is "org.eclipse.swt.graphics.Color:
		// 2\norg.eclipse.swt.graphics.Font: 1", sorted by name with no trailing newline. An empty
		// list yields "".
		Map    groups   = (Map) objects.stream().collect(Collectors.groupingBy(Object::getClass));
		List   classes  = new ArrayList(groups.keySet());
		StringBuilder b = new StringBuilder();
		
		classes.sort(Comparator.<Class, String> comparing(Class::getCanonicalName));
		
		for (Iterator i = classes.iterator(); i.hasNext(); ) {
			Class clazz = (Class) i.next();
			
			if (b.length() > 0) {
				b.append("\n");
			}
			
			b.append(clazz.getCanonicalName());
			b.append(": ");
			b.append(((List) groups.get(clazz)).size());
		}
		
		return b.toString();
	}
	
	/**
	 * Obtains the supplied {@link Error}'s stack trace text.
	 * 
	 * @param e An {@link Error}.
	 * 
	 * @return the {@link Error}'s stack trace text.
	 */
	public static String stackTraceText(Error e) {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		
		// The printed text starts with the class name. Removing it leaves the frames, so errors
		// from the same call path give equal text and group together.
		e.printStackTrace(new PrintStream(b));
		
		String text         = b.toString();
		String errClassName = Error.class.getCanonicalName();
		
		if (text.startsWith(errClassName)) {
			text = text.substring(errClassName.length()).trim();
		}
		
		return text.trim();
	}
	
	/**
	 * Groups the supplied {@link Error}s by the text of their stack traces.
	 * Only traces shared by more than one {@link Error} are kept.
	 * 
	 * @param errors The supplied {@link Error}s.
	 * 
	 * @return a newly-created {@link Map} of stack trace text to the listing of
	 * associated {@link Error}s.
	 */
	public static Map groupByTrace(List errors) {
		// Error keeps identity equality, so the same Error instance listed twice makes toMap throw
		// IllegalStateException.
		Map  blameText = (Map) errors.stream().collect(Collectors.toMap(Function.identity(), DisplayLeakTracker::stackTraceText));
		Map  groups    = (Map) errors.stream().collect(Collectors.groupingBy(blameText::get));
		
		groups         = new HashMap(groups);
		// Only traces shared by two or more errors are kept; a trace seen once is never a hot
		// spot.
		groups         = ((Map<Object, List>) groups).entrySet().stream().filter(e -> e.getValue().size() > 1).collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
		
		return groups;
	}
	
	/**
	 * Builds a {@link TraceNode} representing a tree of {@link StackTraceElement}s.
	 * 
	 * @param errors  A listing of {@link Error} instances.
	 * @param reverse If 'true', each stack trace is reversed before it is added,
	 * so that the least-recent method call comes first below the root; otherwise
	 * the most recent method call (the allocation) comes first.
	 * 
	 * @return the {@link TraceNode} root node.
	 */
	public static TraceNode buildTraceTree(List errors, boolean reverse) {
		// The root holds the total count, and every other node counts the traces passing through
		// it. For example, three traces sharing their first two frames give root (3), two nodes
		// (3), then branches whose counts add up to 3.
		TraceNode root = new TraceNode(errors.size());
		
		for(Iterator i = errors.iterator(); i.hasNext(); ) {
			Error error = (Error) i.next();
			
			StackTraceElement[] stackTrace = error.getStackTrace(); 
			List                traceList  = new ArrayList(Arrays.asList(stackTrace));
			
			if (reverse) { // if desired, the least-recent call comes first.
				Collections.reverse(traceList);
			}
			
			TraceNode node = root;
			
			for (Iterator j = traceList.iterator(); j.hasNext(); ) {
				StackTraceElement e = (StackTraceElement) j.next();
				
				// Frames merge only when StackTraceElement equality holds: same class, method,
				// file and line.
				node = (TraceNode)node.getChildren().computeIfAbsent(e, key -> new TraceNode(e, 0));
				
				node.increment();
			}
		}
		
		return root;
	}
	
	/**
	 * Opens this tracker's leak dialog.
	 * 
	 * @param parent The leak dialog's parent {@link Shell}.
	 * @param style  A {@link Set} passed on to the leak dialog.
	 */
	public void openDialog(Shell parent, Set style) {
		// An open dialog is reused, so parent and style take effect only on the first call after
		// construction or after closeDialog.
		if (dialog == null) {
			dialog = new LeakDialog(parent, this, style);
			
			dialog.getShell().setVisible(true);
		}
		
		dialog.getShell().setActive();
	}
	
	/**
	 * Closes this tracker's leak dialog.
	 */
	public void closeDialog() {
		if (dialog != null) {
			Shell dialogShell = dialog.getShell();
			
			if (!dialogShell.isDisposed()) {
				dialogShell.close();
				dialogShell.dispose();
			}
			
			// This is cleared even when the shell was already disposed, so the next openDialog
			// builds a new dialog.
			dialog  = null;
		}
	}
	
	/**
	 * Creates a text representation of the supplied tree.
	 * 
	 * @param root The supplied tree's root.
	 * 
	 * @return the tree's text representation.
	 */
	private static String treeText(TraceNode root) {
		StringBuilder w = new StringBuilder();
		
		appendTree(root, w, 0, new HashSet());
		
		return w.toString();
	}
	
	/**
	 * Appends a node and its children; 'bars' holds the depths whose
	 * branches continue below the current line.
	 */
	private static void appendTree(TraceNode node, StringBuilder w, int depth, Set bars) {
		// Each ancestor depth gets "|  " if that depth still has siblings to come, and blanks
		// otherwise. The node's own depth gets "+- ". A null node draws only this prefix, giving a
		// spacer line.
		for (int i = 1; i <= depth; i++) {
			if (i == depth) {
				if (node != null) {
					w.append("+- ");
				}
				
				continue;
			}
			
			if (bars.contains(i)) {
				w.append("|  ");
				
				continue;
			}
			
			w.append("   ");
		}
		
		if (node == null) {
			w.append("\n");
			
			return;
		}
		
		if (node.getElement() != null) {
			w.append(node.getElement().toString());
		}
		
		w.append(" (");
		w.append(node.getCount());
		w.append(")");
		w.append("\n");
		depth++;
		
		if (node.getChildren().isEmpty()) {
			// After a leaf that ends its branch, a bare prefix line separates it from the next
			// branch.
			if (!bars.contains(depth - 1)) {
				appendTree(null, w, depth, bars);
			}
			
			return;
		}
		
		List children = new ArrayList(node.getChildren().values());
		
		// Sorting by frame text makes the output independent of insertion order.
		children.sort(Comparator.<TraceNode, String> comparing(n -> n.getElement().toString()));
		
		for (Iterator i = children.iterator(); i.hasNext(); ) {
			TraceNode child = (TraceNode) i.next();
			
			// Every child except the last keeps a bar at this depth so the lines below connect to
			// the next sibling; the last child removes it.
			if (i.hasNext()) {
				bars.add(depth);
			}
			else {
				bars.remove(depth);
			}
			
			appendTree(child, w, depth, bars);
		}
	}
}
