/*
 * Memberless marker interface that TextBuilder.build returns for built paragraphs.
 */
package app.docx.render;

public interface RunSequence {
}
