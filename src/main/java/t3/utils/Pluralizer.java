package t3.utils;

import java.text.NumberFormat;
import java.util.Locale;

/**
 * Counts with their noun in the right number, e.g. "1 document", "3 documents".
 */
public final class Pluralizer {

    private Pluralizer() {
    }

    /**
     * A count as it stands in a sentence: "1 document", "2 target-only documents".
     */
    public static String formatCount(int count, String noun) {
        return count + " " + (count == 1 ? noun : noun + "s");
    }

    /**
     * A total, which may be large, with its digits grouped: "1,250 documents".
     */
    public static String formatTotal(int count, String noun) {
        return NumberFormat.getIntegerInstance(Locale.ENGLISH).format(count) + " " + (count == 1 ? noun : noun + "s");
    }
}
