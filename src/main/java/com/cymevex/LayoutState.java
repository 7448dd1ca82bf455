package com.cymevex;

import java.awt.Color;
import java.awt.image.BufferedImage;

/** Page, grid and label-look settings shared by the window, the preview and the exporters. */
public class LayoutState {

    public enum BackgroundMode { NONE, COLOR, IMAGE }

    public enum Preset {
        A4("A4 (210 × 297 mm)", 210, 297, 8, 3),
        A5("A5 (148 × 210 mm)", 148, 210, 5, 2),
        LETTER("US Letter (216 × 279 mm)", 215.9, 279.4, 10, 3),
        THERMAL_50X25("Thermal 50 × 25 mm", 50, 25, 1, 1),
        THERMAL_100X50("Thermal 100 × 50 mm", 100, 50, 1, 1),
        THERMAL_4X6("Thermal 4 × 6 in", 101.6, 152.4, 1, 1),
        CUSTOM("Custom", 0, 0, 0, 0);

        private final String title;
        final double wMm, hMm;
        final int rows, cols;

        Preset(String title, double wMm, double hMm, int rows, int cols) {
            this.title = title; this.wMm = wMm; this.hMm = hMm; this.rows = rows; this.cols = cols;
        }

        @Override public String toString() { return title; }
    }

    public double pageWmm = Preset.A4.wMm, pageHmm = Preset.A4.hMm;
    public int rows = Preset.A4.rows, cols = Preset.A4.cols;
    public double marginTop, marginLeft, gapX, gapY;
    public double zoom = 1.0;

    public BackgroundMode backgroundMode = BackgroundMode.NONE;
    public Color backgroundColor;
    public BufferedImage labelBackgroundImage, labelIconImage;

    /** Sets page size, rows and cols; CUSTOM changes nothing and returns false. */
    public boolean applyPreset(Preset p) {
        if (p == null || p == Preset.CUSTOM) return false;
        pageWmm = p.wMm; pageHmm = p.hMm; rows = p.rows; cols = p.cols;
        return true;
    }

    /** Width of one label cell in mm: the page less both side margins and the gaps between cols. */
    public double cellWmm() { return Math.max(0, (pageWmm - 2 * marginLeft - (cols - 1) * gapX) / cols); }

    /** Height of one label cell in mm: the page less top and bottom margins and the gaps between rows. */
    public double cellHmm() { return Math.max(0, (pageHmm - 2 * marginTop - (rows - 1) * gapY) / rows); }
}
