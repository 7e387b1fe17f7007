package t3.utils.connman.model;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import com.google.gson.Gson;

import t3.model.Connection;
import t3.utils.connman.ConnectionInfo;

/**
 * A saved connection, one entry of the connections file: a JSON array of objects with id, name,
 * host, port and settings (serverType, colorName, readOnly, rowLimit, batchSize).
 */
public class ConnectionDefinition extends Connection implements ConnectionInfo {

    @Override
    public String getDisplayName() {
        return name + " (" + host + ":" + port + ")";
    }

    public boolean isSql() {
        return settings.getServerType().isSql();
    }

    public static List<ConnectionDefinition> load(Reader reader) {
        ConnectionDefinition[] definitions = new Gson().fromJson(reader, ConnectionDefinition[].class);
        return definitions == null ? List.of() : Arrays.asList(definitions);
    }

    public static List<ConnectionDefinition> load(Path file) throws IOException {
        try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            return load(reader);
        }
    }
}
