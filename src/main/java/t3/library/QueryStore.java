/*
 * Reads and writes named queries as a JSON array in one settings file chosen per instance. list
 * parses the whole file with Gson into maps and builds QueryTarget objects; put and remove read
 * the list, change it and write it all back through write. The mutating methods lock the instance,
 * so one instance runs each read-change-write in turn.
 */
package t3.library;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.pmw.tinylog.Logger;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import t3.utils.SettingsPaths;

/**
 * Named queries kept in a JSON file of the settings folder, one query per name. The file is read
 * on each call, so every editor sees what another one stored.
 */
public class QueryStore {

    /**
     * File names within the settings folder: one for shared queries, one for saved ones.
     */
    static final String SHARED_FILE = "shared-queries.json";
    static final String SAVED_FILE = "saved-queries.json";

    private final String fileName;

    QueryStore(String fileName) {
        this.fileName = fileName;
    }

    /**
     * The queries shared with the team.
     */
    public static QueryStore shared() {
        return new QueryStore(SHARED_FILE);
    }

    /**
     * The user's own saved queries.
     */
    public static QueryStore saved() {
        return new QueryStore(SAVED_FILE);
    }

    private Path file() {
        Path folder = SettingsPaths.getCommonSettingsPath();
        // Null when the settings folder is unavailable; list then returns empty and write throws.
        return folder == null ? null : folder.resolve(fileName);
    }

    public synchronized List<QueryTarget> list() {
        List<QueryTarget> queries = new ArrayList<>();
        Path file = file();
        if (file == null || !Files.isRegularFile(file)) {
            return queries;
        }
        try (Reader in = Files.newBufferedReader(file)) {
            // Gson reads the top-level array into a List of maps; an empty file gives null.
            List saved = new Gson().fromJson(in, List.class);
            if (saved != null) {
                for (Object entry : saved) {
                    queries.add(QueryTarget.fromMap((Map) entry));
                }
            }
        } catch (IOException | RuntimeException e) {
            Logger.error(e, "Cannot read the queries in {}", file);
        }
        return queries;
    }

    public boolean contains(String name) {
        return list().stream().anyMatch(q -> q.getName().equals(name));
    }

    /**
     * Stores the query under its name, replacing a query of the same name.
     */
    public synchronized void put(QueryTarget query) throws IOException {
        List<QueryTarget> queries = list();
        // Replacing a name moves that query to the end of the list.
        queries.removeIf(q -> q.getName().equals(query.getName()));
        queries.add(query);
        write(queries);
    }

    public synchronized void remove(String name) throws IOException {
        List<QueryTarget> queries = list();
        // The file is written only when a query of that name existed.
        if (queries.removeIf(q -> q.getName().equals(name))) {
            write(queries);
        }
    }

    private void write(List<QueryTarget> queries) throws IOException {
        Path file = file();
        if (file == null) {
            throw new IOException("The settings folder cannot be used");
        }
        List<Map<String, Object>> saved = new ArrayList<>();
        queries.forEach(q -> saved.add(q.toMap()));
        // Creates or truncates the file; a missing folder makes the writer throw IOException to
        // the caller.
        try (Writer out = Files.newBufferedWriter(file)) {
            new GsonBuilder().setPrettyPrinting().create().toJson(saved, out);
        }
    }
}
