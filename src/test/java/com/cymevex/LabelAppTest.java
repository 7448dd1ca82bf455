/*
 * Drives LabelApp end to end. Each test builds a fresh window on the Swing event thread, reads its
 * private controls and its LayoutState by reflection, and acts by setting spinners and text fields
 * or by clicking buttons found by their text. Clicks that open modal file, color or message
 * dialogs are answered from the test thread, which polls for the showing dialog and then works it
 * on the event thread. Results are checked through the state, the labels table, the files written,
 * and counts of dark pixels in an offscreen paint of the preview.
 */
package com.cymevex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Graphics2D;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import javax.imageio.ImageIO;
import javax.swing.AbstractButton;
import javax.swing.JColorChooser;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JSpinner;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.cymevex.LayoutState.Preset;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

/** Each job driven through the real window and its dialogs; needs a display (the README runs it under xvfb-run). */
class LabelAppTest {

    /**
     * A fresh directory per test; files picked in the file choosers are written here.
     */
    @TempDir Path tmp;
    LabelApp app;
    LayoutState state;

    @BeforeEach
    void open() throws Exception {
        // Built and shown on the event thread, so no Swing component is touched from the test
        // thread.
        app = edt(LabelApp::new);
        edt(() -> { app.setVisible(true); return null; });
        // The app's own LayoutState, so assertions see exactly what its controls wrote into it.
        state = field("state");
    }

    @AfterEach
    void close() throws Exception {
        // Runs after every test, pass or fail, so no window is left open into the next test.
        edt(() -> { app.dispose(); return null; });
    }

    @Test
    void presetsAndGridControlsShapeThePreview() throws Exception {
        JComboBox<Preset> combo = field("presetCombo");
        PreviewPanel preview = field("previewPanel");
        assertEquals(Preset.A4, combo.getSelectedItem());
        edt(() -> { combo.setSelectedItem(Preset.THERMAL_100X50); return null; });
        // Selecting a preset is expected to push its page size and grid into both the spinners and
        // the state.
        assertEquals(List.of(1, 1, 100.0, 50.0), List.of(value("rowsField"), value("colsField"), state.pageWmm, state.pageHmm));
        edt(() -> { combo.setSelectedItem(Preset.A4); return null; });
        assertEquals(List.of(8, 3, 8, 3), List.of(value("rowsField"), value("colsField"), state.rows, state.cols));

        // The width is taken before the custom page is narrowed, so the 105 mm page must give a
        // smaller preferred width than A4.
        edt(() -> { combo.setSelectedItem(Preset.CUSTOM); return null; });
        assertTrue(this.<Component>field("customSizeRow").isVisible());
        int width = preview.getPreferredSize().width;
        set("pageWField", 105.0);
        set("marginLeftField", 10.0);
        set("gapXField", 2.0);
        set("colsField", 2);
        assertEquals(105.0, state.pageWmm);
        assertTrue(preview.getPreferredSize().width < width);
        // Worked: (105 − 2 × 10 − 1 × 2) / 2 = 41.5 mm per column.
        assertEquals((105 - 2 * 10 - 2) / 2.0, state.cellWmm(), 1e-9);

        // Compared as the text of the pixel arrays, because assertNotEquals on two int arrays
        // would compare identity, not contents.
        BufferedImage withOverlay = paint(preview);
        click("5 mm Grid Overlay");
        assertNotEquals(Arrays.toString(pixels(withOverlay)), Arrays.toString(pixels(paint(preview))));
    }

    @Test
    void addFillDuplicateDeleteAndClearLabels() throws Exception {
        PreviewPanel preview = field("previewPanel");
        JTable table = field("labelsTable");
        // Three labels; the third has every field empty.
        add("Rice", "R1", "10", "8901234567890", "", "", "5", "1006", "Gate");
        add("Oil", "O1", "99", "OIL-1L", "https://shop.example/oil", "01/2027", "", "", "");
        add("", "", "", "", "", "", "", "", "");
        assertEquals(3, table.getRowCount());
        // Table column 0 holds the 1-based row number and the nine fields follow from column 1, so
        // the barcode is in column 4.
        assertEquals(List.of(2, "Oil", "OIL-1L"), List.of(table.getValueAt(1, 0), table.getValueAt(1, 1), table.getValueAt(1, 4)));
        BufferedImage img = paint(preview);
        // Labels fill the first grid row left to right; the blank third label leaves cell (0,2)
        // without dark pixels, and row 1 stays empty.
        assertTrue(dark(img, 0, 0) > 0 && dark(img, 0, 1) > 0);
        assertEquals(0, dark(img, 0, 2) + dark(img, 1, 0));

        click("Fill Grid with Current Labels");
        // Cell (7,1) lies in the last row of the A4 8 × 3 grid.
        assertTrue(dark(paint(preview), 7, 1) > 0);

        click("Duplicate to Fill");
        // 8 rows × 3 cols = 24 table rows.
        assertEquals(24, table.getRowCount());
        edt(() -> { table.setRowSelectionInterval(0, 0); return null; });
        click("Delete Selected Row");
        assertEquals(List.of(23, "Oil"), List.of(table.getRowCount(), table.getValueAt(0, 1)));
        click(SwingUtilities.getAncestorOfClass(javax.swing.JPanel.class, table.getParent().getParent()), "Clear"); // the table's own Clear
        assertEquals(0, table.getRowCount());
    }

    @Test
    void zoomStaysBetween30And300Percent() throws Exception {
        PreviewPanel preview = field("previewPanel");
        // Thirty clicks run well past the upper limit, so the label must stop at 300%.
        for (int i = 0; i < 30; i++) click("Zoom In");
        assertEquals("300%", this.<JLabel>field("zoomLabel").getText());
        // At 300% the preferred width is the 210 mm page scaled by PX_PER_MM and by 3, plus a
        // fixed 40 px.
        assertEquals((int) (210 * PreviewPanel.PX_PER_MM * 3) + 40, preview.getPreferredSize().width);
        for (int i = 0; i < 40; i++) click("Zoom Out");
        assertEquals("30%", this.<JLabel>field("zoomLabel").getText());
    }

    @Test
    void downloadJsonWritesTheLabels() throws Exception {
        // The quotes and backslash in the name must survive toJson's escaping and read back
        // unchanged through Jackson.
        add("Say \"hi\" \\ bye", "S1", "5", "", "", "", "", "", "Brand");
        File f = tmp.resolve("labels.json").toFile();
        click("Download JSON");
        choose(f);
        // Answering the "Saved to" dialog lets the handler finish before the file is read.
        assertTrue(message().startsWith("Saved to"));
        JsonNode json = new ObjectMapper().readTree(f);
        assertEquals(List.of(1, "Say \"hi\" \\ bye", "Brand"), List.of(json.size(), json.get(0).get("name").asText(), json.get(0).get("brand").asText()));
    }

    @Test
    void templateSavesAndLoadsGridBackgroundAndIcon() throws Exception {
        JComboBox<Preset> combo = field("presetCombo");
        edt(() -> { combo.setSelectedItem(Preset.CUSTOM); return null; });
        set("pageWField", 100.0);
        set("pageHField", 150.0);
        set("rowsField", 3);
        set("colsField", 2);
        set("marginTopField", 4.0);
        set("marginLeftField", 6.0);
        set("gapXField", 2.0);
        set("gapYField", 3.0);
        click("Choose Color…");
        // The chooser's own OK button is searched in the chooser's window rather than the app,
        // where no such button sits.
        JColorChooser colors = awaitDialog(JColorChooser.class);
        edt(() -> { colors.setColor(Color.ORANGE); return null; });
        click(SwingUtilities.getWindowAncestor(colors), "OK");
        File icon = tmp.resolve("icon.png").toFile();
        // A real 16 × 16 PNG, so the icon chooser has an image file to load.
        ImageIO.write(new BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB), "png", icon);
        click("Choose Icon…");
        choose(icon);

        File template = tmp.resolve("t.fltemplate").toFile();
        click("Save Template…");
        choose(template);
        assertTrue(message().startsWith("Template saved"));
        // Reset shows a dialog that message() accepts; the state is then back at the A4 defaults.
        click("Reset");
        message();
        assertEquals(List.of(8, 3, 210.0), List.of(state.rows, state.cols, state.pageWmm));

        click("Load Template…");
        choose(template);
        assertTrue(message().startsWith("Template loaded"));
        // Every grid spinner must come back from the template after the reset.
        assertEquals(List.of(100.0, 150.0, 3, 2, 4.0, 6.0, 2.0, 3.0), List.of(value("pageWField"), value("pageHField"), value("rowsField"),
                value("colsField"), value("marginTopField"), value("marginLeftField"), value("gapXField"), value("gapYField")));
        // Color.ORANGE is RGB 255, 200, 0, hence #FFC800.
        assertEquals("Solid color (#FFC800)", this.<JLabel>field("bgStatusLabel").getText());
        assertNotNull(this.<JLabel>field("iconPreviewLabel").getIcon());
    }

    @Test
    void bulkImportReadsCellsAsExcelShowsThem() throws Exception {
        File xlsx = tmp.resolve("bulk.xlsx").toFile();
        try (Workbook wb = new XSSFWorkbook(); FileOutputStream out = new FileOutputStream(xlsx)) {
            Sheet sheet = wb.createSheet();
            CellStyle date = wb.createCellStyle();
            date.setDataFormat(wb.createDataFormat().getFormat("dd/mm/yyyy"));
            CellStyle money = wb.createCellStyle();
            money.setDataFormat(wb.createDataFormat().getFormat("0.00"));
            // Row 0 is the header the importer skips; row 3 is never created and row 4 holds only
            // column I, so three rows give labels.
            sheet.createRow(0).createCell(0).setCellValue("Name");
            Row tea = sheet.createRow(1);
            tea.createCell(0).setCellValue("Tea");
            tea.createCell(2).setCellValue(49.5);
            tea.getCell(2).setCellStyle(money);
            // A whole number in General format, expected back as all 13 digits rather than in
            // scientific notation.
            tea.createCell(3).setCellValue(8901234567890.0);
            tea.createCell(5).setCellValue(java.time.LocalDate.of(2027, 8, 15));
            tea.getCell(5).setCellStyle(date);
            sheet.createRow(2).createCell(0).setCellValue("Salt");
            sheet.createRow(4).createCell(8).setCellValue("Brand");
            wb.write(out);
        }
        click("Choose File…");
        choose(xlsx);
        assertEquals("3 label(s) imported.", message());
        JTable table = field("labelsTable");
        // The price is shown in its "0.00" format as "49.50" and the date as dd/mm/yyyy; brand is
        // the ninth field, so table column 9.
        assertEquals(List.of("Tea", "49.50", "8901234567890", "15/08/2027", "Salt", "Brand"), List.of(table.getValueAt(0, 1),
                table.getValueAt(0, 3), table.getValueAt(0, 4), table.getValueAt(0, 6), table.getValueAt(1, 1), table.getValueAt(2, 9)));
    }

    @Test
    void generatePdfPutsEachSheetOnAPage() throws Exception {
        set("rowsField", 2);
        set("colsField", 2);
        // Five labels on a 2 × 2 grid need two sheets: four on page one and the fifth alone on
        // page two.
        for (int i = 1; i <= 5; i++) add("Item " + i, "", "", "8901234567890", "https://shop.example/" + i, "", "", "", "");
        File f = tmp.resolve("labels.pdf").toFile();
        click("Generate PDF");
        choose(f);
        assertTrue(message().startsWith("PDF saved"));
        try (PDDocument pdf = Loader.loadPDF(f)) {
            assertEquals(2, pdf.getNumberOfPages());
            // A4's 210 mm is 210 / 25.4 × 72 ≈ 595.3 points.
            assertEquals(595, Math.round(pdf.getPage(0).getMediaBox().getWidth()));
            // Page index 1 is the second page; at 72 dpi one PDF point is one pixel, so dark()
            // gets offset 0 and 72 / 25.4 px per mm.
            BufferedImage page2 = new PDFRenderer(pdf).renderImageWithDPI(1, 72);
            assertTrue(dark(page2, 0, 72 / 25.4, 0, 0) > 0);
            // The fifth label sits alone in cell (0,0), so cell (0,1) must stay empty.
            assertEquals(0, dark(page2, 0, 72 / 25.4, 0, 1));
        }
    }

    @Test
    void zplAndTsplHoldEveryLabel() throws Exception {
        add("Rice", "", "", "8901234567890", "https://shop.example/rice", "", "", "", "");
        add("Oil", "", "", "OIL-1L", "", "", "", "", "");
        File zpl = tmp.resolve("labels.zpl").toFile(), tspl = tmp.resolve("labels.tspl").toFile();
        click("Export ZPL");
        choose(zpl);
        message();
        click("Export TSPL");
        choose(tspl);
        message();
        String z = Files.readString(zpl.toPath()), t = Files.readString(tspl.toPath());
        // The output begins with ^XA, so splitting on it gives an empty first piece and n + 1
        // pieces for n labels.
        assertEquals(2, z.split("\\^XA").length - 1);
        // Default A4 8 × 3 grid with no margins or gaps: 210 / 3 = 70 mm × 8 = 560 dots wide and
        // 297 / 8 = 37.125 mm × 8 = 297 dots high; EAN-13 for the valid digits, Code 128 for
        // OIL-1L, and the QR data carries the MA prefix.
        assertTrue(z.contains("^PW560\n^LL297") && z.contains("^BEN,") && z.contains("^FD8901234567890^FS") && z.contains("^BCN,")
                && z.contains("^FDOIL-1L^FS") && z.contains("^BQN,2,") && z.contains("^FDMA,https://shop.example/rice^FS"));
        assertEquals(2, t.split("PRINT 1").length - 1);
        // The same cell size in TSPL, 37.125 mm written with one decimal as 37.1.
        assertTrue(t.contains("SIZE 70.0 mm,37.1 mm") && t.contains("\"EAN13\"") && t.contains("\"128\"") && t.contains("QRCODE"));
    }

    @Test
    void exportsAskForLabelsFirst() throws Exception {
        // With an empty table each export is expected to refuse with the same message instead of
        // opening a file chooser.
        for (String button : List.of("Generate PDF", "Export ZPL", "Export TSPL")) {
            click(button);
            assertEquals("Add at least one label first.", message());
        }
    }

    // ---- driving the window ----

    static <T> T edt(Callable<T> call) throws Exception {
        // The FutureTask carries the callable's result back; get rethrows a failure wrapped in
        // ExecutionException.
        FutureTask<T> task = new FutureTask<>(call);
        SwingUtilities.invokeAndWait(task);
        return task.get();
    }

    @SuppressWarnings("unchecked")
    <T> T field(String name) throws Exception {
        // getDeclaredField finds fields declared on LabelApp itself, private ones included.
        java.lang.reflect.Field f = LabelApp.class.getDeclaredField(name);
        f.setAccessible(true);
        // Unchecked: a wrong type fails only with a ClassCastException where the caller assigns
        // the result.
        return (T) f.get(app);
    }

    Object value(String spinner) throws Exception { return this.<JSpinner>field(spinner).getValue(); }

    void set(String spinner, Object value) throws Exception {
        JSpinner s = field(spinner);
        edt(() -> { s.setValue(value); return null; });
    }

    void add(String... values) throws Exception {
        // The text fields in Label's field order, so values must be nine strings in that order.
        String[] names = {"fName", "fSKU", "fPrice", "fBarcode", "fQR", "fDate", "fGST", "fHSN", "fBrand"};
        for (int i = 0; i < names.length; i++) {
            JTextField f = field(names[i]);
            String v = values[i];
            edt(() -> { f.setText(v); return null; });
        }
        click("+ Add to Grid");
    }

    /** Clicks the button later on the event thread, as its handler may open a modal dialog; waits when it doesn't. */
    void click(String text) throws Exception { click(app, text); }

    void click(Component root, String text) throws Exception {
        // The first button in depth-first order whose text matches exactly; none fails with
        // NoSuchElementException.
        AbstractButton b = all(root, AbstractButton.class).stream().filter(x -> text.equals(x.getText())).findFirst().orElseThrow();
        SwingUtilities.invokeLater(b::doClick);
        edt(() -> null); // runs once the handler is done, or inside the dialog it opened
    }

    /**
     * Collects depth-first, the root before its children, through every nested container.
     */
    static <T extends Component> List<T> all(Component root, Class<T> type) {
        List<T> out = new ArrayList<>();
        if (type.isInstance(root)) out.add(type.cast(root));
        if (root instanceof Container c) for (Component child : c.getComponents()) out.addAll(all(child, type));
        return out;
    }

    static <T extends Component> T dialog(Class<T> type) {
        for (Window w : Window.getWindows()) {
            // Only dialogs now showing are searched; the first match in Window.getWindows order
            // wins.
            List<T> found = w instanceof JDialog && w.isShowing() ? all(w, type) : List.of();
            if (!found.isEmpty()) return found.get(0);
        }
        return null;
    }

    static <T extends Component> T awaitDialog(Class<T> type) throws Exception {
        // 400 polls 50 ms apart, about 20 seconds before the test fails.
        for (int i = 0; i < 400; i++) {
            T found = dialog(type);
            if (found != null) return found;
            Thread.sleep(50);
        }
        throw new AssertionError("no dialog with a " + type.getSimpleName());
    }

    static void choose(File f) throws Exception {
        JFileChooser chooser = awaitDialog(JFileChooser.class);
        edt(() -> { chooser.setSelectedFile(f); chooser.approveSelection(); return null; });
    }

    /** Answers the next message or confirm dialog with OK / Yes and returns its text. */
    static String message() throws Exception {
        JOptionPane pane = awaitDialog(JOptionPane.class);
        // YES_OPTION has the same value as OK_OPTION, so this answers message and confirm panes
        // alike; setting the value closes the pane's dialog.
        edt(() -> { pane.setValue(JOptionPane.YES_OPTION); return null; });
        edt(() -> null); // lets the handler that showed it finish
        // String.valueOf also covers a message that is not a String.
        return String.valueOf(pane.getMessage());
    }

    static BufferedImage paint(PreviewPanel preview) throws Exception {
        return edt(() -> {
            // Sized to its preferred size first, since a panel never laid out can be 0 × 0 and
            // BufferedImage rejects a zero width.
            preview.setSize(preview.getPreferredSize());
            BufferedImage img = new BufferedImage(preview.getWidth(), preview.getHeight(), BufferedImage.TYPE_INT_RGB);
            Graphics2D g = img.createGraphics();
            preview.paint(g);
            g.dispose();
            return img;
        });
    }

    static int[] pixels(BufferedImage img) { return img.getRGB(0, 0, img.getWidth(), img.getHeight(), null, 0, img.getWidth()); }

    /**
     * Cells of the preview, which draws the first sheet at PreviewPanel.PAD px with PX_PER_MM px a
     * mm.
     */
    int dark(BufferedImage preview, int row, int col) { return dark(preview, PreviewPanel.PAD, PreviewPanel.PX_PER_MM, row, col); }

    /** Near-black pixels (text, bars) inside one label cell of the first sheet drawn at {@code offset} px, {@code k} px a mm. */
    int dark(BufferedImage img, int offset, double k, int row, int col) {
        // The cell's corner is the margin plus col (or row) cells and gaps in mm, scaled; the +2
        // here and −4 on the size leave a 2 px inset on each side so cell borders are not counted.
        int x0 = (int) (offset + (state.marginLeft + col * (state.cellWmm() + state.gapX)) * k) + 2;
        int y0 = (int) (offset + (state.marginTop + row * (state.cellHmm() + state.gapY)) * k) + 2;
        int n = 0;
        for (int y = y0; y < y0 + state.cellHmm() * k - 4; y++) {
            for (int x = x0; x < x0 + state.cellWmm() * k - 4; x++) {
                Color c = new Color(img.getRGB(x, y));
                // A channel sum under 240, an average under 80, counts as dark.
                if (c.getRed() + c.getGreen() + c.getBlue() < 240) n++;
            }
        }
        return n;
    }
}
