/*
 * Compares two Documents field by field through mapsEquivalent and valuesEquivalent, which recurse
 * into nested maps and lists with the same options. Exact equality is tried first. The looser
 * number and case rules apply only when options are given and the exact and structural checks have
 * failed.
 */
package t3.utils.bson.compare;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Pattern;

import org.bson.Document;
import org.bson.types.Decimal128;

import app.diff.match.CompareOptions;

/**
 * Decides whether two documents hold the same data under the compare options. Without options
 * only equal values match; byte arrays and patterns are compared by content, embedded documents
 * regardless of field order.
 */
public final class DocumentComparer {

    private DocumentComparer() {
    }

    public static boolean isEquivalent(final Document a, final Document b, final CompareOptions options) {
        return mapsEquivalent(a, b, options);
    }

    private static boolean mapsEquivalent(final Map<?, ?> a, final Map<?, ?> b, final CompareOptions options) {
        // Key sets must match as sets, so field order is ignored, but a missing or extra field
        // fails at once.
        if (!a.keySet().equals(b.keySet())) {
            return false;
        }
        for (Map.Entry<?, ?> entry : a.entrySet()) {
            if (!valuesEquivalent(entry.getValue(), b.get(entry.getKey()), options)) {
                return false;
            }
        }
        return true;
    }

    private static boolean valuesEquivalent(final Object a, final Object b, final CompareOptions options) {
        // Equal values, including two nulls, match before any structural check; Integer 5 and Long
        // 5 are not equal at this step.
        if (Objects.equals(a, b)) {
            return true;
        } else if (a instanceof Map && b instanceof Map) {
            return mapsEquivalent((Map<?, ?>) a, (Map<?, ?>) b, options);
        } else if (a instanceof List && b instanceof List) {
            final List<?> listA = (List<?>) a;
            final List<?> listB = (List<?>) b;
            // Lists compare position by position, so [1, 2] and [2, 1] differ.
            if (listA.size() != listB.size()) {
                return false;
            }
            for (int i = 0; i < listA.size(); i++) {
                if (!valuesEquivalent(listA.get(i), listB.get(i), options)) {
                    return false;
                }
            }
            return true;
        } else if (a instanceof byte[] && b instanceof byte[]) {
            return Arrays.equals((byte[]) a, (byte[]) b);
        } else if (a instanceof Pattern && b instanceof Pattern) {
            return ((Pattern) a).pattern().equals(((Pattern) b).pattern()) && ((Pattern) a).flags() == ((Pattern) b).flags();
        } else if (options == null) {
            return false;
        } else if (options.isIgnoreNumberTypes() && a instanceof Number && b instanceof Number) {
            return numbersEqual((Number) a, (Number) b);
        } else if (options.isIgnoreCase() && a instanceof String && b instanceof String) {
            // This applies to string values only; field names still have to match exactly.
            return ((String) a).equalsIgnoreCase((String) b);
        }
        return false;
    }

    /**
     * Compares by numeric value, so 5, 5L, 5.0 and NumberDecimal("5.0") are equal. NaN equals
     * NaN here, as the server treats it when matching.
     */
    private static boolean numbersEqual(final Number a, final Number b) {
        // Infinities and NaN go by Double.compare: NaN matches NaN and +Infinity matches
        // +Infinity, but neither ever matches a finite number.
        if (!isFinite(a) || !isFinite(b)) {
            return Double.compare(a.doubleValue(), b.doubleValue()) == 0;
        }
        try {
            // compareTo ignores scale, so Integer 5 (read as "5") and Double 5.0 (read as "5.0")
            // compare equal.
            return toBigDecimal(a).compareTo(toBigDecimal(b)) == 0;
        } catch (NumberFormatException ex) {
            // Fallback for a Number whose toString BigDecimal cannot parse.
            return a.doubleValue() == b.doubleValue();
        }
    }

    private static boolean isFinite(final Number n) {
        if (n instanceof Decimal128) {
            return ((Decimal128) n).isFinite();
        }
        // Any Number other than Double, Float or Decimal128 counts as finite.
        return !(n instanceof Double || n instanceof Float) || Double.isFinite(n.doubleValue());
    }

    private static BigDecimal toBigDecimal(final Number n) {
        if (n instanceof Decimal128) {
            return ((Decimal128) n).bigDecimalValue();
        }
        // toString keeps a double's shortest decimal form, so 0.1 equals NumberDecimal("0.1").
        return n instanceof BigDecimal ? (BigDecimal) n : new BigDecimal(n.toString());
    }
}
