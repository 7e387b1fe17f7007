package t3.utils.connman;

import org.eclipse.swt.widgets.Shell;

import t3.model.Connection;

/**
 * Decides whether an action on a SQL connection is offered: the action is disabled with a reason
 * (a tooltip), and shows an error when used anyway.
 */
public abstract class SqlFeatureCheck {
    public abstract boolean isDisabled(Connection c);

    public abstract void showUnsupportedError(Shell shell, Connection c);

    /**
     * Null when the action is enabled.
     */
    public abstract String getDisabledReason(Connection c);
}
