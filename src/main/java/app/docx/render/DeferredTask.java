package app.docx.render;

import com.google.common.base.Function;

import java.util.function.Supplier;

/**
 * Wrapper for a chart generation task which is split into two phases.
 * The first phase obtains the chart data.
 *
 * The rendered chart image is then passed to the bytes handler, which returns
 * the action that appends the result to the current document.
 */
public class DeferredTask {

/**
 * Action to obtain chart data
 */
public Supplier dataSupplier;
/**
 * Handler turning the rendered chart image into the action that appends it
 */
public Function<byte[], Runnable> bytesHandler;
/**
 * Action to complete after data has been rendered
 */
public Runnable completion;

/**
 * Callers in this package create tasks and then assign the public fields; nothing is set here.
 */
protected DeferredTask() {
}
}
