/*
 * Holds one rule pairing a field name with a MatchType and converts it to and from a versioned
 * Map. equals and hashCode both use the name and the match type, so equal rules collapse in hash
 * sets and maps. registerConverters gives the lt and lZ fields other element names for XStream.
 */
package app.diff.match;

import com.thoughtworks.xstream.XStream;

import java.util.HashMap;
import java.util.Map;

import org.pmw.tinylog.Logger;

public class FieldMatchRule {

	/**
	 * Version number that toMap writes under VERSION and the only one fromMap accepts.
	 */
	public static final int lt = 1;
	public String fieldName = "";
	public MatchType lZ = MatchType.ABSOLUTE_PATH;

	public FieldMatchRule(String fieldName, MatchType matchType) {
		this.fieldName = fieldName;
		this.lZ = matchType;
	}

	public FieldMatchRule(FieldMatchRule other) {
		this.fieldName = other.fieldName;
		this.lZ = other.lZ;
	}

	@Override
	public int hashCode() {
		// Hashes the match type through its toString, while equals compares the enum itself. Both
		// draw on the same two fields, so equal rules hash alike.
		return fieldName.hashCode() * 31 + lZ.toString().hashCode();
	}

	@Override
	public boolean equals(Object fmrObject) {
		if (fmrObject == null) {
			return false;
		}
		if (!(fmrObject instanceof FieldMatchRule)) {
			return false;
		}
		FieldMatchRule fmrOther = (FieldMatchRule) fmrObject;
		return this.fieldName.equals(fmrOther.fieldName) && this.lZ.equals(fmrOther.lZ);

	}

	public Map toMap() {
		Map objMap = new HashMap();
		objMap.put("VERSION", lt);
		objMap.put("fieldName", fieldName);
		objMap.put("matchType", lZ.name());
		return objMap;
	}

	/**
	 * A missing VERSION makes the switch unbox null and throw NullPointerException. Any version
	 * other than lt returns null, and an unknown matchType name makes valueOf throw
	 * IllegalArgumentException.
	 */
	public static FieldMatchRule fromMap(Map objMap) {
		Integer objVersion = (Integer) objMap.get("VERSION");
		switch (objVersion) {
			case lt:
				final String fieldName = (String) objMap.get("fieldName");
				final MatchType matchType = MatchType.valueOf((String) objMap.get("matchType"));
				return new FieldMatchRule(fieldName, matchType);
			default:
				return null;
		}
	}

	public static void registerConverters(XStream stream) {
		try {
			// Looking the names up through getDeclaredField makes a renamed field fail here with
			// NoSuchFieldException, which is logged rather than thrown.
			stream.aliasField("dM", FieldMatchRule.class,
					FieldMatchRule.class.getDeclaredField("lt").getName());
			stream.aliasField("ex", FieldMatchRule.class,
					FieldMatchRule.class.getDeclaredField("lZ").getName());
		} catch (NoSuchFieldException ex) {
			Logger.error(ex, "Field not found");
		}
	}
}
