package app.docx.render;

import java.util.List;

/**
 * The run XML pieces of one paragraph, in order.
 */
class ParagraphBlock implements RunSequence {
  final List<String> runs;

  ParagraphBlock(List<String> runs) {
    this.runs = runs;
  }
}
