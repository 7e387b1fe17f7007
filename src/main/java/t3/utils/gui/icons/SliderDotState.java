package t3.utils.gui.icons;

/**
 * The program's small icons; each constant names its image file in the icon folder.
 */
public enum SliderDotState {
    AiHelperChangePromptData,
    AiHelperNewConversation,
    CogWheel,
    CollapseLeft,
    CollapseUp,
    ConnectionManagerTreeGroup,
    ExpandDown,
    ExpandRight,
    Info,
    LockLocked,
    LockUnlocked,
    OpenConnectionsTreeCollection,
    OpenConnectionsTreeConnection,
    OpenConnectionsTreeConnectionLock,
    OpenConnectionsTreeDatabase,
    OpenConnectionsTreeSQLConnection,
    Refresh,
    Run,
    SliderDot,
    SliderDotDisabled,
    SliderDotEnabled,
    TabPopIn,
    TabPopOut,
    Warning
}
