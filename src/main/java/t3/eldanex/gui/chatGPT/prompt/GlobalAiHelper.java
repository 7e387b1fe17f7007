/*
 * Turns a piece of code from the AI helper into an open query tab. The code is classified, a
 * collection name is taken from it, and that name is resolved to a connection and database through
 * ConnectionContextResolver. These parts go into a HelperSession, and openTab then picks the
 * opener to use from the query type. Any failure to resolve shows a warning dialog and stops
 * without opening a tab. Both the dialogs and the tab opening go through runOnUiThread, so SWT is
 * touched only on the UI thread.
 */
package t3.eldanex.gui.chatGPT.prompt;

import java.util.Optional;

import org.pmw.tinylog.Logger;

import app.eldanex.gui.AppContext;
import t3.utils.gui.dialogs.DialogUtil;
import t3.utils.swt.SwtUtil;

/**
 * Opens a query tab for code handed over by the AI helper.
 * The tab type follows the detected code type, and the extracted collection name selects the connection.
 * Falls back to the first active connection when no collection name is found.
 */
public class GlobalAiHelper {

	public static final String globalHelperId = "GLOBAL_AI_HELPER";

	static void openTabFromCode(String code) {
		// Null or blank code is only logged; no dialog is shown.
		if (code == null || code.isBlank()) {
			Logger.warn("GlobalAiHelper: empty code, skipping tab open");
			return;
		}
		PromptText promptText = new PromptText(code);
		QueryType queryType = MongoCodeClassifier.classify(promptText);
		Logger.info("GlobalAiHelper: detected code type: {}", queryType);
		String collectionName = MongoCodeClassifier.extractCollectionName(promptText, queryType);
		Logger.info("GlobalAiHelper: extracted collection name: '{}'", collectionName);
		Optional<ResolvedCollection> resolved = resolveCollection(collectionName);
		if (resolved.isEmpty()) return;
		// When no collection name was found, the session is labelled with the placeholder
		// "collection", even though it targets the first resolved collection.
		String name = (collectionName != null) ? collectionName : "collection";
		HelperSession session = new HelperSession(
			resolved.get().getConnection(),
			resolved.get().getDatabaseName().value(),
			new PromptValue(name),
			code
		);
		SwtUtil.runOnUiThread(() -> openTab(session, queryType));
	}

	private static Optional<ResolvedCollection> resolveCollection(String collectionName) {
		ConnectionContextResolver resolver =
			new ConnectionContextResolver(AppContext.getCurrent());
		// Connectivity is checked first, so having no connections shows the "no connection"
		// warning and not a misleading "not found" warning.
		if (!resolver.hasConnectedConnection()) {
			Logger.warn("GlobalAiHelper: no active connections available to open tab");
			SwtUtil.runOnUiThread(GlobalAiHelper::showNoConnectionDialog);
			return Optional.empty();
		}
		if (collectionName != null) {
			ResolvedCollection resolved =
				resolver.resolveCollection(new PromptValue(collectionName));
			if (resolved == null) {
				Logger.warn("GlobalAiHelper: collection '{}' not found in any open connection",
					collectionName);
				SwtUtil.runOnUiThread(() -> showCollectionNotFound(collectionName));
				return Optional.empty();
			}
			return Optional.of(resolved);
		}
		// With no collection name, the resolver's first collection is used; if that is null too,
		// the same "no connection" warning appears.
		ResolvedCollection first = resolver.resolveFirstCollection();
		if (first == null) {
			Logger.warn("GlobalAiHelper: no active connections available to open tab");
			SwtUtil.runOnUiThread(GlobalAiHelper::showNoConnectionDialog);
			return Optional.empty();
		}
		return Optional.of(first);
	}

	private static void openTab(HelperSession session, QueryType queryType) {
		AppContext appContext = AppContext.getCurrent();
		if (appContext == null) return;
		// FIND_QUERY opens a collection tab, AGGREGATION opens the global helper and SCRIPT opens
		// the launcher; any other type opens nothing.
		switch (queryType) {
			case FIND_QUERY -> new AiHelperTabOpener(appContext, session).openCollectionTab();
			case AGGREGATION -> new GlobalHelperOpener(appContext, session).openGlobalHelper();
			case SCRIPT -> new AiHelperLauncher(appContext, session).open();
			default -> { }
		}
	}

	private static void showCollectionNotFound(String collectionName) {
		// These dialogs run later on the UI thread, so they check that the application context
		// still exists and that its shell is not disposed.
		if (AppContext.getCurrent() != null && !SwtUtil.isDisposed(AppContext.getShell())) {
			DialogUtil.showWarning(
				AppContext.getShell(),
				"Collection Not Found",
				"The collection '" + collectionName
					+ "' was not found in any active connection.\nPlease connect to the appropriate database or verify the collection name."
			);
		}
	}

	private static void showNoConnectionDialog() {
		if (AppContext.getCurrent() != null && !SwtUtil.isDisposed(AppContext.getShell())) {
			DialogUtil.showWarning(
				AppContext.getShell(),
				"No Active Connection",
				"Please connect to a MongoDB server before opening a query tab."
			);
		}
	}
}
