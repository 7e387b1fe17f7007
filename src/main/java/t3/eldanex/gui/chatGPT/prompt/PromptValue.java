/*
 * Immutable record wrapping a single prompt string.
 */
package t3.eldanex.gui.chatGPT.prompt;

record PromptValue(String value) { }
