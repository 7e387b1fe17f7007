/*
 * Three split layouts with fixed indices 0, 1 and 2 for Split, InputCollapsed and OutputCollapsed;
 * getIndex and fromIndex convert in both directions.
 */
package t3.eldanex.gui.aggregation;

enum SplitState {
    Split, InputCollapsed, OutputCollapsed;

    static int getIndex( SplitState splitState ) {
        if ( splitState == SplitState.Split ) {
            return 0;
        } else if ( splitState == SplitState.InputCollapsed ) {
            return 1;
        } else if ( splitState == OutputCollapsed ) {
            return 2;
        } else {
            // Reached only for a null argument, which gives -1.
            return -1;
        }
    }

    static SplitState fromIndex( int index ) {
        switch ( index ) {
        case 0:
            return SplitState.Split;
        case 1:
            return SplitState.InputCollapsed;
        case 2:
            return OutputCollapsed;
        default:
            // Any index outside 0 to 2 gives null, which callers must handle.
            return null;
        }
    }
}
