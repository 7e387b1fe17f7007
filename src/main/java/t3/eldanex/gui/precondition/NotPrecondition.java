/*
 * Wraps another precondition and inverts its test. The map form nests the inner precondition's map
 * under "precondition", and fromMap parses it back through Precondition.parse, so nested negations
 * of the known types can be restored from maps.
 */
package t3.eldanex.gui.precondition;

import java.util.HashMap;
import java.util.Map;

import t3.utils.document.FieldNode;

/**
 * Negation of precondition.
 */
public class NotPrecondition extends Precondition {
	
	private Precondition inner;
	
	public NotPrecondition(Precondition inner) {
		this.inner = inner;
	}

	@Override
	public boolean test(FieldNode node) {
		return !inner.test(node);
	}
	
	@Override
	public Map toMap() {
		Map map = new HashMap();
		map.put("type", "Not");
		map.put("precondition", inner.toMap());
		return map;
	}
	
	public static NotPrecondition fromMap(Map map) {
		Precondition inner = Precondition.parse((Map) map.get("precondition"));
		return new NotPrecondition(inner);
	}

}
