/*
 * Adapts a ChatSourcePanel to the export-source interface. It reads the panel's connection and
 * sources list on every call rather than copying them, so labels built from it follow later
 * selections. Server and database come from the first source when needed, and collection names
 * come from all of them. An empty source list is the one case reported as invalid.
 */
package t3.eldanex.gui.chatGPT.prompt;

class AiHelperSourceInfo implements t3.utils.export.ExportSource {
    final ChatSourcePanel owner;

    AiHelperSourceInfo(ChatSourcePanel owner) {
        this.owner = owner;
    }

    @Override
    public String getTitle() {
        return "AI Helper Sources";
    }

    @Override
    public String getServerName() {
        // prefer the panel's connection, else the first selected source
        if (owner.connection != null) {
            return owner.connection.getConnectionInfo().getName();
        }
        if (owner.sources.isEmpty()) {
            return null;
        }
        // Without a connection the first source stands for all of them, since the panel's pick
        // paths accept only sources that share one server and database.
        return ((t3.utils.export.scan.SchemaScanJob) owner.sources.get(0)).getServerName();
    }

    @Override
    public String getDatabaseName() {
        if (owner.sources.isEmpty()) {
            return null;
        }
        return ((t3.utils.export.scan.SchemaScanJob) owner.sources.get(0)).getDatabaseName();
    }

    @Override
    public String getCollectionNames() {
        if (owner.sources.isEmpty()) {
            return null;
        }

        // join the collection names of all sources
        StringBuilder stringBuilder = new StringBuilder();
        // This is set after the first name, so ", " goes only between names: ["orders", "users"]
        // gives "orders, users".
        var delim = false;
        for (t3.utils.export.scan.SchemaScanJob s : owner.sources) {
            if (delim) {
                stringBuilder.append(", ");
            } else {
                delim = true;
            }
            stringBuilder.append(s.getCollectionName());
        }
        return stringBuilder.toString();
    }

    @Override
    public String getValidationError() {

        // Validity depends only on a source being selected: the getters above serve the sources
        // without a connection.
        if (owner.sources.isEmpty()) {
            return "Select source collections";
        }
        return null;
    }

    @Override
    public boolean isReadOnlyLocked() {
        // Without a connection there are no settings to read, so the lock is reported as off.
        if (owner.connection != null) {
            return t3.utils.Features.hasFeature(t3.utils.Feature.READ_ONLY_LOCK) &&
                owner.connection.getSettings().isReadOnly();
        }

        return false;
    }
}
