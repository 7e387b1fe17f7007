package app.docx.render;

import t3.docx.source.PathNode;

/**
 * Fluent builder: each append returns the builder so calls chain, and build yields the collected
 * runs.
 */
public interface TextBuilder {
  TextBuilder appendText(String text);

  TextBuilder appendItalic(String text);

  TextBuilder appendBold(String text);

  TextBuilder appendLineBreak();

  /**
   * Appends a {@link PathNode} in quotes, rendering each field name with the
   * template of the type element that precedes it.
   */
  TextBuilder appendPath(PathNode path);

  /**
   * Builds the final {@link ParagraphBlock} from the parts appended to
   * this builder.
   *
   * @return the final paragraph block
   */
  RunSequence build();
}
