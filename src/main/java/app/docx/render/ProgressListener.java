package app.docx.render;

/**
 * Shows the status text of a long-running report job.
 */
public interface ProgressListener {
  void setText(String text);
}
