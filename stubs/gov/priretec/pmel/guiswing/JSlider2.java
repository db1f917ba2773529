// Stands in for the maker's gov.priretec.pmel.guiswing.JSlider2 (not served by any registry): a
// slider with one or two handles whose positions are fractions 0..1 of its track, with a label
// under each end. A handle move fires a PropertyChangeEvent ("minValue" or "maxValue").
package gov.priretec.pmel.guiswing;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.event.MouseEvent;
import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.event.MouseInputAdapter;

public class JSlider2 extends JComponent {

    private boolean alwaysPost = false;
    private boolean twoHandles = true;
    private boolean indexed = false;
    private boolean draggingMax = false;
    private int handleSize = 6;
    private String minLabel = "";
    private String maxLabel = "";
    private double minValue = 0, maxValue = 1;
    private double postedMin = 0, postedMax = 1;

    public JSlider2() {
        setPreferredSize(new Dimension(150, 50));
        setShowBorder(true);
        MouseInputAdapter mouse = new MouseInputAdapter() {
            public void mousePressed(MouseEvent e) {
                if (!isEnabled()) return;
                double f = toFraction(e.getX());
                draggingMax = twoHandles && Math.abs(f - maxValue) < Math.abs(f - minValue);
                moveTo(f, alwaysPost);
            }
            public void mouseDragged(MouseEvent e) {
                if (isEnabled()) moveTo(toFraction(e.getX()), alwaysPost);
            }
            public void mouseReleased(MouseEvent e) {
                if (isEnabled()) moveTo(toFraction(e.getX()), true);
            }
        };
        addMouseListener(mouse);
        addMouseMotionListener(mouse);
    }

    /** true: post while a handle is dragged; false: only when it is let go. */
    public void setAlwaysPost(boolean alwaysPost) {
        this.alwaysPost = alwaysPost;
    }

    /** Half the width of a handle, in pixels. */
    public void setHandleSize(int handleSize) {
        this.handleSize = handleSize;
        repaint();
    }

    public void setShowBorder(boolean showBorder) {
        setBorder(showBorder ? BorderFactory.createEtchedBorder() : null);
    }

    /** false: only the min handle. */
    public void setTwoHandles(boolean twoHandles) {
        this.twoHandles = twoHandles;
        repaint();
    }

    /** true: the handles stop at whole steps 0..N, N being the whole number of the max label. */
    public void setIndexed(boolean indexed) {
        this.indexed = indexed;
    }

    public void setMinLabel(String minLabel) {
        this.minLabel = minLabel;
        repaint();
    }

    public void setMaxLabel(String maxLabel) {
        this.maxLabel = maxLabel;
        repaint();
    }

    /** The min handle's position, 0 at the left end of the track, 1 at the right. */
    public double getMinValue() {
        return minValue;
    }

    public void setMinValue(double value) {
        minValue = Math.max(0, Math.min(1, value));
        repaint();
        post();
    }

    private void moveTo(double f, boolean post) {
        f = snap(f);
        if (draggingMax) maxValue = Math.max(f, minValue);
        else minValue = twoHandles ? Math.min(f, maxValue) : f;
        repaint();
        if (post) post();
    }

    private void post() {
        firePropertyChange("minValue", postedMin, minValue);
        postedMin = minValue;
        firePropertyChange("maxValue", postedMax, maxValue);
        postedMax = maxValue;
    }

    private double snap(double f) {
        if (!indexed) return f;
        try {
            int n = Integer.parseInt(maxLabel.trim());
            return n > 0 ? Math.round(f * n) / (double) n : f;
        } catch (NumberFormatException e) {
            return f;
        }
    }

    private int left() {
        return getInsets().left + handleSize;
    }

    private int right() {
        return getWidth() - getInsets().right - handleSize;
    }

    private double toFraction(int x) {
        return Math.max(0, Math.min(1, (x - left()) / (double) Math.max(1, right() - left())));
    }

    protected void paintComponent(Graphics g) {
        Insets in = getInsets();
        int y = in.top + 2 * handleSize + 2;
        g.setColor(isEnabled() ? getForeground() : Color.GRAY);
        g.drawLine(left(), y, right(), y);
        paintHandle(g, minValue, y);
        if (twoHandles) paintHandle(g, maxValue, y);
        FontMetrics fm = g.getFontMetrics();
        int baseline = y + 2 * handleSize + fm.getAscent() + 2;
        g.drawString(minLabel, in.left, baseline);
        g.drawString(maxLabel, getWidth() - in.right - fm.stringWidth(maxLabel), baseline);
    }

    private void paintHandle(Graphics g, double value, int y) {
        int x = left() + (int) Math.round(value * (right() - left()));
        g.fillRect(x - handleSize, y - 2 * handleSize, 2 * handleSize, 4 * handleSize);
    }
}
