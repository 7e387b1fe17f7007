/*
 * Wraps one prompt string as an immutable record value.
 */
package t3.eldanex.gui.chatGPT.prompt;

record PromptText(String value) {}
