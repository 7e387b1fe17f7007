package t3.eldanex.gui.chatGPT.prompt;

/**
 * Holds a single int value.
 *
 * @param value the held value
 */
public record ValueHolder(int value) {

  /**
   * Same value as the record accessor value().
   */
  public int getValue() {
    return value;
  }
}
