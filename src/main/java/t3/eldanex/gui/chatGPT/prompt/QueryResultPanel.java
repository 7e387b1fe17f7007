/*
 * Shows an AI Helper's conversations as a scrolled column that is rebuilt from scratch on each
 * change. onConversationsChanged copies the list into shown. render then disposes the old widgets
 * and builds one area per conversation from ChatResponseParser blocks, after which the view
 * scrolls to the last one and onChange runs. onReset clears the list. An optional message line
 * above the scroller and a busy line below it are hidden and excluded from layout while unused.
 * The expanded flag is read only while code blocks are built, so changing it re-renders.
 */
package t3.eldanex.gui.chatGPT.prompt;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

import t3.eldanex.gui.chatGPT.ChatPalette;
import t3.eldanex.gui.chatGPT.model.ChatReference;
import t3.eldanex.gui.chatGPT.model.Conversation;
import t3.eldanex.gui.chatGPT.response.parse.ChatResponseParser;
import t3.eldanex.gui.chatGPT.response.parse.blocks.ChartBlock;
import t3.eldanex.gui.chatGPT.response.parse.blocks.ChatBlock;
import t3.eldanex.gui.chatGPT.response.parse.blocks.CodeBlock;
import t3.eldanex.gui.chatGPT.response.parse.blocks.TextBlock;
import t3.eldanex.gui.chatGPT.service.ChatViewListener;
import t3.utils.swt.GridDataBuilder;
import t3.utils.swt.GridLayoutBuilder;

/**
 * The conversation of an AI Helper: each question and its answer, split into text, code and
 * chart blocks. Code blocks offer Copy and Change Query; the latter hands the code to onApply.
 * A message line above the conversation tells what keeps the helper from answering.
 */
public class QueryResultPanel extends Composite implements ChatViewListener {

    /** Collapsed code blocks show at most this many lines and scroll the rest. */
    private static final int COLLAPSED_LINES = 8;

    final Object caller;
    final Consumer<String> onApply;
    private final Runnable onChange;
    private final ChatResponseParser parser = new ChatResponseParser();
    private final Label messageLabel;
    private final ScrolledComposite scroller;
    private final Composite content;
    private final Label busyLabel;
    /**
     * Parallel to shown: the area at index i belongs to the conversation at index i, which is what
     * setSelectedIndex scrolls by.
     */
    private final List<Composite> conversationAreas = new ArrayList<>();
    /**
     * The panel's own copy of the last list it was given, so later changes to the caller's list do
     * not reach it until the next notification.
     */
    private final List<Conversation> shown = new ArrayList<>();
    private boolean expanded;

    public QueryResultPanel(Composite parent, Runnable onChange, Consumer<String> onApply, Object caller) {
        super(parent, SWT.NONE);
        this.onChange = onChange;
        this.onApply = onApply;
        this.caller = caller;
        messageLabel = new Label(this, SWT.WRAP);
        messageLabel.setLayoutData(GridDataBuilder.create().align(SWT.FILL, SWT.TOP).grab(true, false).hint(200, SWT.DEFAULT).build());
        // Hides the message line before the scroller is added, so the panel starts with only the
        // conversation and the busy line.
        showMessage(null);
        scroller = new ScrolledComposite(this, SWT.V_SCROLL);
        scroller.setLayoutData(GridDataBuilder.create().align(SWT.FILL, SWT.FILL).grab(true, true).build());
        scroller.setExpandHorizontal(true);
        scroller.setExpandVertical(true);
        content = new Composite(scroller, SWT.NONE);
        content.setLayout(GridLayoutBuilder.create().columns(1).build());
        scroller.setContent(content);
        // Width changes alter how labels wrap, so the scroll minimum size is recomputed on every
        // resize.
        scroller.addListener(SWT.Resize, e -> relayout());
        busyLabel = new Label(this, SWT.NONE);
        busyLabel.setLayoutData(GridDataBuilder.create().align(SWT.FILL, SWT.CENTER).grab(true, false).build());
        setBusy(false);
    }

    /**
     * Null hides the message line.
     */
    void showMessage(String message) {
        if (isDisposed()) return;
        messageLabel.setText(message == null ? "" : message);
        messageLabel.setVisible(message != null);
        ((GridData) messageLabel.getLayoutData()).exclude = message == null;
        layout(true, true);
    }

    String getMessage() {
        // A hidden line reads as null, matching the null that hid it, rather than the empty text
        // it still holds.
        return messageLabel.getVisible() ? messageLabel.getText() : null;
    }

    /**
     * Expanded code blocks show all their lines.
     */
    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
        // Collapsed heights are fixed when code widgets are built, so all blocks are rebuilt to
        // apply the new setting.
        render();
    }

    /**
     * Scrolls to the conversation at the index.
     */
    public void setSelectedIndex(int index) {
        // Out-of-range indexes are ignored; this includes the -1 that onConversationsChanged
        // passes for an empty list.
        if (index < 0 || index >= conversationAreas.size()) return;
        // Locations are relative to the content composite, which is the scrolled child, so its y
        // is the scroll origin.
        scroller.setOrigin(0, conversationAreas.get(index).getLocation().y);
    }

    @Override
    public void onReset() {
        shown.clear();
        render();
    }

    @Override
    public void setBusy(boolean busy) {
        busyLabel.setText(busy ? "Waiting for the answer\u2026" : "");
        busyLabel.setVisible(busy);
        ((GridData) busyLabel.getLayoutData()).exclude = !busy;
        layout(true, true);
    }

    @Override
    public void onConversationsChanged(List<Conversation> conversations) {
        // render must run before setSelectedIndex, because the areas it scrolls to exist only
        // after rendering and relayout.
        shown.clear();
        shown.addAll(conversations);
        render();
        setSelectedIndex(shown.size() - 1);
        onChange.run();
    }

    @Override
    public boolean isReady() {
        return !isDisposed();
    }

    @Override
    public String getTitle(ChatReference item) {
        // An index past the shown list gives an empty title instead of failing.
        return item.index() < shown.size() ? shown.get(item.index()).question() : "";
    }

    List<Conversation> getShownConversations() {
        return List.copyOf(shown);
    }

    private void render() {
        // Every old widget is disposed and the list of areas cleared, so the areas always match
        // shown one to one.
        for (Control child : content.getChildren()) child.dispose();
        conversationAreas.clear();
        for (Conversation conversation : shown) {
            Composite area = new Composite(content, SWT.NONE);
            area.setLayout(GridLayoutBuilder.create().columns(1).margins(0, 4).build());
            area.setLayoutData(fill(false));
            Label question = new Label(area, SWT.WRAP);
            question.setText(conversation.question());
            question.setFont(JFaceResources.getFontRegistry().getBold(JFaceResources.DEFAULT_FONT));
            question.setLayoutData(fill(false));
            // A conversation with no answer yet shows only its bold question.
            if (conversation.answer() != null) {
                for (ChatBlock block : parser.parse(conversation.answer())) addBlock(area, block);
            }
            conversationAreas.add(area);
        }
        relayout();
    }

    private void addBlock(Composite area, ChatBlock block) {
        if (block instanceof TextBlock text) {
            StyledText styled = new StyledText(area, SWT.WRAP | SWT.READ_ONLY);
            styled.setText(text.getFormatted().text());
            styled.setStyleRanges(text.getFormatted().styles().toArray(new StyleRange[0]));
            styled.setLayoutData(fill(false));
        } else if (block instanceof ChartBlock chart) {
            addChart(area, chart);
        } else if (block instanceof CodeBlock code) {
            addCode(area, code);
        }
    }

    private void addCode(Composite area, CodeBlock code) {
        Composite box = new Composite(area, SWT.NONE);
        box.setLayout(GridLayoutBuilder.create().columns(2).margins(0, 0).build());
        box.setLayoutData(fill(false));
        Text text = new Text(box, SWT.MULTI | SWT.READ_ONLY | SWT.H_SCROLL | SWT.V_SCROLL | SWT.BORDER);
        text.setFont(JFaceResources.getTextFont());
        text.setBackground(ChatPalette.CODE_BACKGROUND);
        text.setText(code.getContent());
        text.addPaintListener(new ForegroundPaintListener(this, text));
        GridData data = GridDataBuilder.create().align(SWT.FILL, SWT.FILL).grab(true, false).build();
        data.horizontalSpan = 2;
        int lines = text.getLineCount();
        // A collapsed block shows at most eight lines: for example, 20 lines get a height hint of
        // 8 line heights and scroll, while 5 lines get no hint and show whole.
        if (!expanded && lines > COLLAPSED_LINES) data.heightHint = COLLAPSED_LINES * text.getLineHeight();
        text.setLayoutData(data);
        Button apply = new Button(box, SWT.PUSH);
        apply.setText("Change Query");
        apply.setToolTipText("Open this code in a tab");
        // The listener is given the text widget and passes its code to onApply on click.
        apply.addSelectionListener(new ApplyTextListener(this, text));
        Button copy = new Button(box, SWT.PUSH);
        copy.setText("Copy");
        copy.addListener(SWT.Selection, e -> t3.utils.ClipboardUtil.copyToClipboard(text.getText()));
    }

    private void addChart(Composite area, ChartBlock chart) {
        Label title = new Label(area, SWT.NONE);
        title.setText(chart.title());
        Canvas canvas = new Canvas(area, SWT.NONE);
        canvas.setLayoutData(GridDataBuilder.create().align(SWT.FILL, SWT.FILL).grab(true, false).hint(SWT.DEFAULT, 140).build());
        canvas.addPaintListener(e -> paintBars(e.gc, canvas.getClientArea(), chart));
    }

    /**
     * One bar per label, scaled to the largest value, the label under it.
     */
    private static void paintBars(GC gc, Rectangle area, ChartBlock chart) {
        // Scales by the largest magnitude, so negative values draw as bars of their absolute size;
        // orElse(1) covers an empty value list.
        double max = chart.values().stream().mapToDouble(Math::abs).max().orElse(1);
        int count = chart.values().size();
        // For example, width 300 and 4 values give a 75-pixel slot, with a bar 50 wide starting 12
        // pixels in; the slot is never less than 1 pixel.
        int slot = Math.max(1, area.width / count);
        int labelHeight = gc.getFontMetrics().getHeight();
        // Leaves one text line plus 2 pixels at the bottom for the labels.
        int barArea = area.height - labelHeight - 2;
        gc.setBackground(gc.getDevice().getSystemColor(SWT.COLOR_DARK_CYAN));
        for (int i = 0; i < count; i++) {
            // For example, values 5 and -10 with a bar area of 100 give heights 50 and 100; the
            // zero check keeps all-zero data from dividing by zero.
            int height = max == 0 ? 0 : (int) (Math.abs(chart.values().get(i)) / max * barArea);
            int x = area.x + i * slot;
            gc.fillRectangle(x + slot / 6, area.y + barArea - height, slot * 2 / 3, height);
            gc.drawText(chart.labels().get(i), x + 2, area.y + barArea + 2, true);
        }
    }

    private void relayout() {
        int width = scroller.getClientArea().width;
        // Before the first layout the client width is 0, so the natural width is used; after that,
        // content is measured at the visible width so that text wraps within it.
        scroller.setMinSize(content.computeSize(width > 0 ? width : SWT.DEFAULT, SWT.DEFAULT));
        content.layout(true, true);
    }

    private static GridData fill(boolean grabVertical) {
        // The 100-pixel width hint keeps wrapping widgets from asking for their full unwrapped
        // text width, so they wrap to the column instead.
        return GridDataBuilder.create().align(SWT.FILL, SWT.TOP).grab(true, grabVertical).hint(100, SWT.DEFAULT).build();
    }
}
