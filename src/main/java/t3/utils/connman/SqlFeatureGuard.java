/*
 * Decides, per connection, whether one SqlFeature is unavailable. It resolves the connection's
 * server-type string to an SqlFormat and asks that format whether it supports the feature. The
 * same lookup feeds an error dialog, and isDisabled drives the disabled-reason text.
 */
package t3.utils.connman;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Shell;

import t3.model.Connection;
import t3.sqlnosql.SqlFormat;

public class SqlFeatureGuard extends SqlFeatureCheck {
    private SqlFeature feature;

    public SqlFeatureGuard(SqlFeature feature) {
        this.feature = feature;
    }

    @Override
    public boolean isDisabled(Connection c) {
        SqlFormat format = SqlFormat.fromString(c.getConnectionSettings().getServerType().getSpecificTypeString());
        // Features without a case here are never reported as disabled.
        switch (feature) {
            case MIGRATION_FROM_SQL:
                return !format.supportsMigrationFromSql();
            case MIGRATION_TO_SQL:
                return !format.supportsMigrationToSql();
            case SQL_IMPORT:
                return !format.supportsSqlImport();
            case SQL_EXPORT:
                return !format.supportsSqlExport();
            default:
                return false;
        }
    }

    @Override
    public void showUnsupportedError(Shell shell, Connection c) {
        SqlFormat format = SqlFormat.fromString(c.getConnectionSettings().getServerType().getSpecificTypeString());
        // The dialog title is the feature name, and the message names the format's display name.
        MessageDialog.openError(shell,
                feature.toString(),
                feature + " does not support " + format.getDisplayName() + ".");
    }

    @Override
    public String getDisabledReason(Connection conn) {
        // A null reason means the feature is enabled; otherwise the text is generic and does not
        // name the format.
        if (!isDisabled(conn)) {
            return null;
        }
        return feature + " does not support this SQL Server Type.";
    }

}
