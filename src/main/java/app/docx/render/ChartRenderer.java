package app.docx.render;

import java.io.ByteArrayOutputStream;
import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.ImageLoader;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Display;

/**
 * Draws chart data as a horizontal bar chart into a PNG image with SWT, and appends charts to a
 * document.
 */
public class ChartRenderer {
  private static final Color BAR = new Color(68, 114, 196);
  private static final Color TEXT = new Color(64, 64, 64);
  private static final Color AXIS = new Color(191, 191, 191);

  private final Display display;

  public ChartRenderer(Display display) {
    this.display = display;
  }

  Runnable createAppendAction(DocumentWriter writer, String title, byte[] png) {
    String id = writer.addImage("chart", png);
    return () -> writer.appendChart(title, id);
  }

  /**
   * Draws one bar per entry, labelled with its key and value, into an image width pixels wide and
   * half as high; the template shows every chart in that 2:1 frame.
   */
  public byte[] render(Map<String, ? extends Number> data, int width) {
    byte[][] png = new byte[1][];
    // Images and GCs belong to the display's thread; from that thread syncExec runs at once.
    display.syncExec(() -> {
      int height = width / 2;
      Image image = new Image(display, width, height);
      GC gc = new GC(image);
      // The template shows every chart equally wide, so the text grows with the image to keep its
      // size on the page.
      FontData fontData = display.getSystemFont().getFontData()[0];
      Font font = new Font(display, fontData.getName(), Math.max(8, width / 55), SWT.NORMAL);
      try {
        gc.setFont(font);
        gc.setAntialias(SWT.ON);
        gc.setTextAntialias(SWT.ON);
        gc.setBackground(display.getSystemColor(SWT.COLOR_WHITE));
        gc.fillRectangle(0, 0, width, height);
        draw(gc, data, width, height);
      } finally {
        gc.dispose();
        font.dispose();
      }
      ImageData imageData = image.getImageData();
      image.dispose();

      ImageLoader loader = new ImageLoader();
      loader.data = new ImageData[] {imageData};
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      loader.save(out, SWT.IMAGE_PNG);
      png[0] = out.toByteArray();
    });
    return png[0];
  }

  private void draw(GC gc, Map<String, ? extends Number> data, int width, int height) {
    gc.setForeground(TEXT);
    if (data.isEmpty()) {
      gc.drawText("No data", 10, 10, true);
      return;
    }
    double max = data.values().stream().mapToDouble(Number::doubleValue).max().orElse(0);
    int margin = 10;
    int labelWidth = width / 3;
    int valueWidth = gc.stringExtent("0000000").x;
    int barLeft = margin + labelWidth + margin;
    int barSpace = width - barLeft - valueWidth - margin;
    int row = (height - 2 * margin) / data.size();
    int textHeight = gc.getFontMetrics().getHeight();

    gc.setForeground(AXIS);
    gc.drawLine(barLeft, margin, barLeft, height - margin);
    int y = margin;
    for (Map.Entry<String, ? extends Number> entry : data.entrySet()) {
      double value = entry.getValue().doubleValue();
      int barHeight = Math.max(1, row * 2 / 3);
      int barWidth = max > 0 ? (int) Math.round(barSpace * value / max) : 0;
      gc.setBackground(BAR);
      gc.fillRectangle(barLeft, y + (row - barHeight) / 2, barWidth, barHeight);

      gc.setForeground(TEXT);
      String label = shorten(gc, entry.getKey(), labelWidth);
      Point extent = gc.stringExtent(label);
      int textY = y + (row - textHeight) / 2;
      gc.drawText(label, barLeft - margin - extent.x, textY, true);
      gc.drawText(format(value), barLeft + barWidth + 4, textY, true);
      y += row;
    }
  }

  private static String format(double value) {
    return value == Math.rint(value) ? String.valueOf((long) value) : String.format("%.1f", value);
  }

  private static String shorten(GC gc, String label, int width) {
    String text = label;
    while (text.length() > 1 && gc.stringExtent(text).x > width) {
      text = text.substring(0, text.length() - 2) + "…";
    }
    return text;
  }
}
