/*
 * Immutable holder for one string, with record-generated equality.
 */
package t3.eldanex.gui.chatGPT.prompt;

record TextValue(String value) {}
