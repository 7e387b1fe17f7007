/*
 * Precondition that passes only for DiffArray field nodes, so null fails. Its map holds only the
 * type IsArray, and fromMap ignores its argument because there is no state to restore.
 */
package t3.eldanex.gui.precondition;

import java.util.HashMap;
import java.util.Map;

import t3.utils.document.DiffArray;
import t3.utils.document.FieldNode;

public class IsArrayPrecondition extends Precondition {
	
	@Override
	public boolean test(FieldNode node) {
		return node instanceof DiffArray;
	}

	@Override
	public Map toMap() {
		Map map = new HashMap();
		map.put("type", "IsArray");
		return map;
	}
	
	public static IsArrayPrecondition fromMap(Map map) {
		return new IsArrayPrecondition();
	}

}
