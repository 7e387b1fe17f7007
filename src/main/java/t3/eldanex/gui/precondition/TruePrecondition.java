/*
 * Precondition that accepts every node, including null; its map holds only the type True, and
 * fromMap ignores its argument.
 */
package t3.eldanex.gui.precondition;

import java.util.HashMap;
import java.util.Map;

import t3.utils.document.FieldNode;

public class TruePrecondition extends Precondition {
	
	@Override
	public boolean test(FieldNode node) {
		return true;
	}
	
	@Override
	public Map toMap() {
		Map map = new HashMap();
		map.put("type", "True");
		return map;
	}
	
	public static TruePrecondition fromMap(Map map) {
		return new TruePrecondition();
	}
	
}
