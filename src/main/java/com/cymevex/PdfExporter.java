/*
 * Renders each sheet to a 300 dpi RGB image through the preview's page drawing, then lays that
 * image over a whole PDF page of the same size in millimetres and saves the document.
 */
package com.cymevex;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.List;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.graphics.image.LosslessFactory;

/** Writes the sheets as a PDF: one page per sheet, each drawn by the preview's code at print resolution. */
public class PdfExporter {

    private static final double DPI = 300;

    public static void export(File f, LayoutState s, List<Label> labels) throws Exception {
        // PDF pages are sized in points, 72 per inch: A4's 210 mm becomes about 595 pt, while at
        // 300 dpi it becomes an image 2480 px wide.
        float ptPerMm = 72 / 25.4f;
        double pxPerMm = DPI / 25.4;
        PDRectangle size = new PDRectangle((float) s.pageWmm * ptPerMm, (float) s.pageHmm * ptPerMm);
        try (PDDocument doc = new PDDocument()) {
            for (int p = 0; p < PreviewPanel.pageCount(s, labels.size()); p++) {
                BufferedImage img = new BufferedImage((int) Math.round(s.pageWmm * pxPerMm), (int) Math.round(s.pageHmm * pxPerMm),
                        BufferedImage.TYPE_INT_RGB);
                Graphics2D g = img.createGraphics();
                g.scale(pxPerMm, pxPerMm);
                // Fill and preview are both false, so empty cells stay white and no cell outlines
                // are drawn.
                PreviewPanel.drawPage(g, s, labels, p, false, false);
                g.dispose();
                PDPage page = new PDPage(size);
                doc.addPage(page);
                try (PDPageContentStream cs = new PDPageContentStream(doc, page)) {
                    // Lossless encoding stores the pixels unchanged, so bar edges stay as they
                    // were drawn.
                    cs.drawImage(LosslessFactory.createFromImage(doc, img), 0, 0, size.getWidth(), size.getHeight());
                }
            }
            doc.save(f);
        }
    }
}
