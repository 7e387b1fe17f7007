/*
 * Base for field-node tests that convert to maps; parse picks True, IsArray or Not from the map's
 * "type" string and returns null for any other type.
 */
package t3.eldanex.gui.precondition;

import java.util.Map;

import t3.utils.document.FieldNode;

public abstract class Precondition {
	public abstract boolean test(FieldNode node);
	
	public abstract Map toMap();
	
	public static Precondition parse(Map map) {
		String type = (String) map.get("type");
		switch(type) {
		case "True" :
			return TruePrecondition.fromMap(map);
		case "IsArray" :
			return IsArrayPrecondition.fromMap(map);
		case "Not" :
			return NotPrecondition.fromMap(map);
		default :
			return null;
		}
	}
}
