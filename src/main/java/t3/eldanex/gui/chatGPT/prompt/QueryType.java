/*
 * Lists three query kinds: find, aggregation and script.
 */
package t3.eldanex.gui.chatGPT.prompt;

enum QueryType {
	FIND_QUERY, 
	AGGREGATION, 
	SCRIPT
				
}
