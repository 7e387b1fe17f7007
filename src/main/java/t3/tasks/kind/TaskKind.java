package t3.tasks.kind;

/**
 * Kinds of task the main window can open.
 */
public enum TaskKind {
    MIGRATION_FROM_SQL
}
