/*
 * Holds the fixed set of item name strings given to the constructor and answers whether a name is
 * among them. The public static fields hold named identifier strings of the same kind.
 */
package app.diff.view;

import java.util.Arrays;
import java.util.HashSet;

class ItemNameSet {

    public static String deleteDocumentItemId = "deleteDocumentItem";
    public static String addElementItemId = "addElementItem";
    public static String removeFieldItemId = "removeFieldItem";
    public static String renameFieldItemId = "renameFieldItem";
    public static String editValueFieldItemId = "editValueFieldItem";
    public static String refreshDiffItemId = "refreshDiffItem";
    public static String fillCopyDocumentItemsId = "fillCopyDocumentItems";
    public static String fillCopyFieldItemsId = "fillCopyFieldItems";


	final HashSet<String> items = new HashSet<String>();
	
	/**
	 * The no-argument constructor is private, so every instance is built through the varargs
	 * constructor.
	 */
	@SuppressWarnings("unused")
    private ItemNameSet() { }

	/**
	 * Duplicate names collapse into one entry because items is a HashSet; a call with no names
	 * yields a set that contains nothing.
	 */
	public ItemNameSet(String ... names) {
		Arrays.stream(names).forEach(
				(n) -> items.add(n)
				);
	}
	
	public boolean contains(String name) {
		return items.contains(name);
	}
}
