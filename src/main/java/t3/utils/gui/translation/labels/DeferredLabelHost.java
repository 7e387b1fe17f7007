package t3.utils.gui.translation.labels;

import java.util.function.Supplier;

import org.apache.commons.math3.util.Pair;
import org.eclipse.swt.widgets.Control;

/**
 * A window whose labels can be translated. Each supplier builds one widget and returns it with
 * its original text; the host runs it at once, since callers use the widget right after and the
 * layout places widgets in the order they are built.
 */
public interface DeferredLabelHost {

    void addLabel(Supplier<Pair<String, Control>> label);
}
