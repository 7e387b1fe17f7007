package t3.utils.ui;

import java.time.Duration;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

/**
 * Shows when a run started and, while the widget lives, how long it has been running, updated
 * every second. With a callback it also offers a Cancel button that runs it.
 */
public class TimestampWidget extends Composite {

    private static final DateTimeFormatter DATE_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("HH:mm:ss");
    private static final int TICK_MILLIS = 1000;

    private final boolean showDate;
    private final boolean showElapsed;
    private final Label startLabel;
    private final Label elapsedLabel;
    private LocalDateTime time;

    private final Runnable tick = this::tick;

    /**
     * @param showDate    whether the start shows its date as well as its time
     * @param showElapsed whether a running clock of the time since the start is shown
     * @param callback    the cancel action, or null for no Cancel button
     */
    public TimestampWidget(Composite parent, int style, boolean showDate, boolean showElapsed, Runnable callback) {
        super(parent, style);
        this.showDate = showDate;
        this.showElapsed = showElapsed;
        setLayout(new GridLayout(1, false));
        setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, true, true));
        startLabel = new Label(this, SWT.CENTER);
        startLabel.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, true, false));
        elapsedLabel = new Label(this, SWT.CENTER);
        elapsedLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        elapsedLabel.setVisible(showElapsed);
        if (callback != null) {
            Button cancel = new Button(this, SWT.PUSH);
            cancel.setText("Cancel");
            cancel.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, true, false));
            cancel.addListener(SWT.Selection, e -> callback.run());
        }
        addDisposeListener(e -> getDisplay().timerExec(-1, tick));
    }

    /**
     * Starts the clock from this time.
     */
    public void setTime(LocalDateTime time) {
        this.time = time;
        startLabel.setText("Running since " + (showDate ? DATE_TIME : TIME).format(time));
        tick();
        layout(true, true);
    }

    private void tick() {
        if (isDisposed() || time == null || !showElapsed) {
            return;
        }
        long seconds = Duration.between(time, LocalDateTime.now()).getSeconds();
        elapsedLabel.setText(String.format("%d:%02d elapsed", seconds / 60, seconds % 60));
        getDisplay().timerExec(TICK_MILLIS, tick);
    }
}
