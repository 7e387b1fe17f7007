package t3.utils.document;

/**
 * Matches a search text against the rendered text of a node; the result type is up to the
 * caller (a Boolean for containsText, a list of ranges for matchingTexts).
 */
@FunctionalInterface
public interface FieldTextMatcher {

    Object apply(String search, String text);
}
