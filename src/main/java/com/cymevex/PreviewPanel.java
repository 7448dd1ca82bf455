/*
 * Draws label sheets in millimetre units, both for this Swing panel and, through the static
 * drawPage, for the PDF export. The panel stacks the sheets vertically at the zoom's scale, with
 * an optional 5 mm grid. drawPage places the cells, drawLabel lays out one label's background,
 * icon, text and codes, and drawCode fills a ZXing bit matrix as rectangles. Layout or label
 * changes appear only after refresh() resizes and repaints the panel.
 */
package com.cymevex;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.geom.Line2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.util.List;
import java.util.Map;

import javax.swing.JPanel;

import com.cymevex.LayoutState.BackgroundMode;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;

/** The live preview: the sheet(s) at the zoom, the grid's label cells and each label in its cell. */
public class PreviewPanel extends JPanel {

    static final double PX_PER_MM = 96 / 25.4; // screen pixels per mm at 100 %
    static final int PAD = 20;                 // pixels around and between the sheets

    private final LayoutState state;
    private List<Label> labels;
    private boolean showGrid = true, forceFill;

    public PreviewPanel(LayoutState state, List<Label> labels) {
        this.state = state;
        this.labels = labels;
        setBackground(Color.GRAY);
    }

    public void setLabels(List<Label> labels) { this.labels = labels; }
    public void setShowGrid(boolean showGrid) { this.showGrid = showGrid; }
    public void setForceFill(boolean forceFill) { this.forceFill = forceFill; }

    /** Sheets the labels need: more labels than cells go on further sheets. */
    static int pageCount(LayoutState s, int labelCount) {
        int cells = s.rows * s.cols;
        // Ceiling division: 25 labels on A4's 24 cells give (25 + 23) / 24 = 2 sheets, and no
        // labels still give one sheet.
        return Math.max(1, (labelCount + cells - 1) / cells);
    }

    public void refresh() {
        double scale = PX_PER_MM * state.zoom;
        // A4 at 100 % gives 793 + 2 × 20 = 833 px wide, and two sheets give 2 × (1122 + 20) + 20 =
        // 2304 px tall.
        setPreferredSize(new Dimension((int) (state.pageWmm * scale) + 2 * PAD,
                pageCount(state, labels.size()) * ((int) (state.pageHmm * scale) + PAD) + PAD));
        revalidate();
        repaint();
    }

    @Override
    protected void paintComponent(Graphics g0) {
        super.paintComponent(g0);
        double scale = PX_PER_MM * state.zoom;
        int pageW = (int) (state.pageWmm * scale), pageH = (int) (state.pageHmm * scale);
        for (int p = 0; p < pageCount(state, labels.size()); p++) {
            if (!g0.hitClip(PAD, PAD + p * (pageH + PAD), pageW + 1, pageH + 1)) continue;
            Graphics2D g = (Graphics2D) g0.create();
            g.translate(PAD, PAD + p * (pageH + PAD));
            g.scale(scale, scale);
            drawPage(g, state, labels, p, forceFill, true);
            if (showGrid) { // 5 mm overlay
                g.setColor(new Color(0, 120, 215, 60));
                g.setStroke(new BasicStroke(0.1f));
                for (double mm = 5; mm < state.pageWmm; mm += 5) g.draw(new Line2D.Double(mm, 0, mm, state.pageHmm));
                for (double mm = 5; mm < state.pageHmm; mm += 5) g.draw(new Line2D.Double(0, mm, state.pageWmm, mm));
            }
            g.dispose();
        }
    }

    /**
     * Draws sheet number {@code page} in mm units (the caller scales g): the labels fill the cells row by row,
     * repeated to fill every cell when {@code fill} is on. The preview also outlines the cells and gives empty
     * cells the background and icon; the PDF draws labels only.
     */
    static void drawPage(Graphics2D g, LayoutState s, List<Label> labels, int page, boolean fill, boolean preview) {
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON);
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g.setColor(Color.WHITE);
        g.fill(new Rectangle2D.Double(0, 0, s.pageWmm, s.pageHmm));
        double w = s.cellWmm(), h = s.cellHmm();
        int cells = s.rows * s.cols;
        for (int i = 0; i < cells; i++) {
            // n is the label's index across all sheets. With fill on, indexes past the list wrap
            // round, so 30 labels on 24-cell sheets put label 34 % 30 = 4 in cell 10 of sheet 1.
            int n = page * cells + i;
            Label l = n < labels.size() ? labels.get(n) : fill && !labels.isEmpty() ? labels.get(n % labels.size()) : null;
            // Cell i sits in column i % cols and row i / cols, and each step adds the cell size
            // plus the gap.
            double x = s.marginLeft + (i % s.cols) * (w + s.gapX), y = s.marginTop + (i / s.cols) * (h + s.gapY);
            // In the preview, empty cells still get the background and icon, because drawLabel
            // skips only the content when the label is null.
            if (l != null || preview) drawLabel(g, s, l, x, y, w, h);
            if (preview) {
                g.setColor(Color.LIGHT_GRAY);
                g.setStroke(new BasicStroke(0.2f));
                g.draw(new Rectangle2D.Double(x, y, w, h));
            }
        }
    }

    /** One cell: background, icon top-right, then (for a label) its text lines, barcode below and QR at the right. */
    private static void drawLabel(Graphics2D g0, LayoutState s, Label l, double x, double y, double w, double h) {
        // The copy carries the clip, so nothing spills into neighbouring cells and later drawing
        // is not left clipped.
        Graphics2D g = (Graphics2D) g0.create();
        Rectangle2D cell = new Rectangle2D.Double(x, y, w, h);
        g.clip(cell);
        if (s.backgroundMode == BackgroundMode.COLOR && s.backgroundColor != null) {
            g.setColor(s.backgroundColor);
            g.fill(cell);
        } else if (s.backgroundMode == BackgroundMode.IMAGE && s.labelBackgroundImage != null) {
            // Each axis is scaled separately, so the image fills the cell without keeping its
            // aspect ratio.
            drawImage(g, s.labelBackgroundImage, x, y, w / s.labelBackgroundImage.getWidth(), h / s.labelBackgroundImage.getHeight());
        }
        // Both are shares of the cell's shorter side: a 66 × 35 mm cell gets 1.75 mm of padding
        // and a 7 mm icon.
        double pad = Math.min(w, h) * 0.05, icon = s.labelIconImage == null ? 0 : Math.min(w, h) * 0.2;
        if (icon > 0) {
            BufferedImage img = s.labelIconImage;
            double k = icon / Math.max(img.getWidth(), img.getHeight());
            drawImage(g, img, x + w - pad - img.getWidth() * k, y + pad, k, k);
        }
        if (l != null) {
            // The QR is square: at most 35 % of the width, and no taller than the padded height
            // less the icon and its gap above it.
            double qr = l.qr.isBlank() ? 0 : Math.min(w * 0.35, h - 2 * pad - (icon > 0 ? icon + pad : 0));
            // Text and barcode stay left of a column as wide as the larger of QR and icon, so the
            // barcode never reaches under the QR.
            double textW = w - 2 * pad - (qr > 0 || icon > 0 ? Math.max(qr, icon) + pad : 0);
            double barH = l.barcode.isBlank() ? 0 : h * 0.3;
            List<String> lines = l.textLines();
            // Each line takes fs plus a 0.25 fs gap. With h = 35, pad 1.75, a 10.5 mm barcode and
            // five lines, fs = 21 / 5 / 1.25 = 3.36, under the 4.2 cap.
            double fs = Math.min((h - 2 * pad - barH) / lines.size() / 1.25, h * 0.12), ty = y + pad;
            g.setColor(Color.BLACK);
            for (int i = 0; i < lines.size(); i++) {
                ty += fs;
                // The first line is the name only when one is set; otherwise it is the brand and
                // stays plain.
                drawText(g, lines.get(i), i == 0 && !l.name.isBlank() ? Font.BOLD : Font.PLAIN, fs, x + pad, ty, textW, false);
                ty += fs * 0.25;
            }
            if (barH > 0) {
                drawCode(g, l.barcode, l.isEan13() ? BarcodeFormat.EAN_13 : BarcodeFormat.CODE_128, x + pad, y + h - pad - barH, textW, barH);
            }
            if (qr > 0) drawCode(g, l.qr, BarcodeFormat.QR_CODE, x + w - pad - qr, y + h - pad - qr, qr, qr);
        }
        g.dispose();
    }

    private static void drawImage(Graphics2D g, BufferedImage img, double x, double y, double kx, double ky) {
        g.drawImage(img, new AffineTransform(kx, 0, 0, ky, x, y), null);
    }

    /** Text of size {@code fs} mm at baseline {@code y}, shrunk to fit {@code maxW}; centred on x + maxW / 2 if asked. */
    private static void drawText(Graphics2D g, String text, int style, double fs, double x, double y, double maxW, boolean center) {
        // The Font constructor takes an int size, so the font is made at size 1 and then derived
        // to the fractional millimetre size.
        Font f = new Font(Font.SANS_SERIF, style, 1).deriveFont((float) fs);
        double tw = f.getStringBounds(text, g.getFontRenderContext()).getWidth();
        // Text that is too wide shrinks in proportion: 50 mm of text at size 4, fitted into 40 mm,
        // is drawn at size 3.2.
        if (tw > maxW) { f = f.deriveFont((float) (fs * maxW / tw)); tw = maxW; }
        g.setFont(f);
        g.drawString(text, (float) (center ? x + (maxW - tw) / 2 : x), (float) y);
    }

    /** A barcode (with its text below) or QR code on a white box; text the symbology can't hold draws nothing. */
    private static void drawCode(Graphics2D g, String text, BarcodeFormat format, double x, double y, double w, double h) {
        BitMatrix m;
        try {
            // A width and height of 0 let the writer choose the matrix size; the loop below then
            // stretches each module to fill the box.
            m = new MultiFormatWriter().encode(text, format, 0, 0, Map.of(EncodeHintType.CHARACTER_SET, "UTF-8"));
        } catch (Exception e) {
            return;
        }
        boolean linear = format != BarcodeFormat.QR_CODE;
        // Linear codes keep the bottom 1.1 × fs, about 22 % of the height, free for their text,
        // while a QR code uses the full height.
        double fs = linear ? h * 0.2 : 0, mw = w / m.getWidth(), mh = (h - fs * 1.1) / m.getHeight();
        g.setColor(Color.WHITE);
        g.fill(new Rectangle2D.Double(x, y, w, h));
        g.setColor(Color.BLACK);
        for (int r = 0; r < m.getHeight(); r++) {
            for (int c = 0; c < m.getWidth(); c++) {
                if (!m.get(c, r)) continue;
                // A run of dark modules becomes one rectangle. Setting c to end lets the loop's
                // c++ skip the light module that ended the run.
                int end = c;
                while (end < m.getWidth() && m.get(end, r)) end++;
                g.fill(new Rectangle2D.Double(x + c * mw, y + r * mh, (end - c) * mw, mh));
                c = end;
            }
        }
        if (linear) drawText(g, text, Font.PLAIN, fs, x, y + h - fs * 0.15, w, true);
    }
}
