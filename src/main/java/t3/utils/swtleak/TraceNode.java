/*
 * Holds one stack frame, a count and child nodes keyed by frame; the one-argument constructor
 * makes a frameless node.
 */
package t3.utils.swtleak;

import java.util.LinkedHashMap;
import java.util.Map;

class TraceNode {
	private final StackTraceElement element;
	private final Map               children;
	private int                     count;
	
	public TraceNode(int count) {
		this(null, count);
	}
	
	public TraceNode(StackTraceElement element, int count) {
		this.element  = element;
		// LinkedHashMap keeps children in the order their keys were first added.
		this.children = new LinkedHashMap();
		this.count    = count;
	}
	
	public void increment() {
		this.count++;
	}
	
	public StackTraceElement getElement() {
		return element;
	}
	
	public Map getChildren() {
		return children;
	}
	
	public int getCount() {
		return count;
	}

	public void setCount(int count) {
		this.count = count;
	}
}
