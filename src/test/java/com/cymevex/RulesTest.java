/*
 * Checks the rules below the window directly: EAN-13 detection, JSON escaping, cell sizing, TSPL
 * text spacing, spreadsheet import and template save and load, with the failing inputs of the last
 * two.
 */
package com.cymevex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Workbook;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.cymevex.LayoutState.BackgroundMode;
import com.cymevex.LayoutState.Preset;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

/** The rules the jobs rest on, and their error paths. */
class RulesTest {

    @TempDir Path tmp;

    static Label label(String name, String barcode) { return new Label(name, "", "", barcode, "", "", "", "", ""); }

    @Test
    void ean13OnlyForThirteenDigitsWithAValidCheckDigit() {
        // Worked: weights 1 and 3 over the first 12 digits sum to 130, and (10 − 0) % 10 = 0
        // matches the final 0; a final 1 fails, while the 24-character string and the 12 digits
        // fail the 13-digit pattern.
        assertTrue(label("", "8901234567890").isEan13());
        assertFalse(label("", "8901234567891").isEan13());
        assertFalse(label("", "E28011606000020612345678").isEan13());
        assertFalse(label("", "890123456789").isEan13());
    }

    @Test
    void jsonEscapesQuotesBackslashesAndControlCharacters() throws Exception {
        String name = "A \"B\" \\ C\nD\tE";
        JsonNode json = new ObjectMapper().readTree(label(name, "1").toJson());
        assertEquals(List.of(name, "1", ""), List.of(json.get("name").asText(), json.get("barcode").asText(), json.get("qr").asText()));
    }

    @Test
    void cellsShareThePageLessBothMarginsAndTheGaps() {
        LayoutState s = new LayoutState();
        assertFalse(s.applyPreset(Preset.CUSTOM));
        assertEquals(List.of(210.0, 297.0, 8, 3), List.of(s.pageWmm, s.pageHmm, s.rows, s.cols));
        s.marginLeft = 5; s.marginTop = 10; s.gapX = 3; s.gapY = 1;
        // Worked: (210 − 2 × 5 − 2 × 3) / 3 ≈ 64.67 mm and (297 − 2 × 10 − 7 × 1) / 8 = 33.75 mm;
        // 8 × 3 = 24 cells a page, so 25 labels need two pages.
        assertEquals((210 - 10 - 2 * 3) / 3.0, s.cellWmm(), 1e-9);
        assertEquals((297 - 20 - 7) / 8.0, s.cellHmm(), 1e-9);
        assertEquals(2, PreviewPanel.pageCount(s, 25));
    }

    @Test
    void tsplTextLinesOnASmallThermalLabelDoNotOverlap() {
        LayoutState s = new LayoutState();
        s.applyPreset(Preset.THERMAL_50X25);
        Label l = new Label("Rice", "R-5", "499", "8901234567890", "", "2026-12", "5", "1006", "Acme");
        int bottom = 0;
        // Each line's y, f[1], must not rise above the previous text's bottom, its y plus the
        // multiplier f[4] times the font's height. Worked for 50 × 25 mm: 400 × 200 dots, pad 10,
        // EAN bars 60 high; seven lines give size 13 and font "1", so the last text sits at 107
        // and ends at 119, above the barcode at 130.
        for (String line : LabelExporter.buildTSPL(s, List.of(l)).split("\n")) {
            if (!line.startsWith("TEXT") && !line.startsWith("BARCODE")) continue;
            String[] f = line.split(",");
            assertTrue(Integer.parseInt(f[1]) >= bottom, line);
            if (line.startsWith("TEXT")) bottom = Integer.parseInt(f[1]) + Integer.parseInt(f[4]) * Map.of("\"1\"", 12, "\"2\"", 20, "\"3\"", 24).get(f[2]);
        }
        assertTrue(bottom > 0);
    }

    @Test
    void importReadsXlsAndRejectsOtherFiles() throws Exception {
        File xls = tmp.resolve("bulk.xls").toFile();
        try (Workbook wb = new HSSFWorkbook(); FileOutputStream out = new FileOutputStream(xls)) {
            wb.createSheet().createRow(0).createCell(0).setCellValue("Name");
            Row row = wb.getSheetAt(0).createRow(1);
            row.createCell(0).setCellValue("Ghee");
            row.createCell(3).setCellValue(8901234567890.0);
            wb.write(out);
        }
        // The .xls format is read too, and the whole-number barcode keeps its 13 digits.
        List<Label> labels = XlsxImporter.importFile(xls);
        assertEquals(List.of(1, "Ghee", "8901234567890"), List.of(labels.size(), labels.get(0).name, labels.get(0).barcode));

        File text = tmp.resolve("notes.xlsx").toFile();
        Files.writeString(text.toPath(), "not a workbook");
        // Plain text named .xlsx must throw; any exception type is accepted.
        assertThrows(Exception.class, () -> XlsxImporter.importFile(text));
    }

    @Test
    void templateKeepsAnImageBackgroundAndRefusesOtherFiles() throws Exception {
        LayoutState saved = new LayoutState();
        saved.backgroundMode = BackgroundMode.IMAGE;
        saved.labelBackgroundImage = new BufferedImage(3, 2, BufferedImage.TYPE_INT_RGB);
        saved.labelBackgroundImage.setRGB(2, 1, 0x123456);
        File f = tmp.resolve("t.fltemplate").toFile();
        TemplateManager.save(f, saved);
        LayoutState loaded = new LayoutState();
        // Zoom is set before loading so the assertion shows a template load leaves it at 2.0.
        loaded.zoom = 2;
        TemplateManager.load(f, loaded);
        // getRGB returns alpha in the top byte, so it is masked off before comparing.
        assertEquals(List.of(BackgroundMode.IMAGE, 3, 0x123456, 2.0), List.of(loaded.backgroundMode,
                loaded.labelBackgroundImage.getWidth(), loaded.labelBackgroundImage.getRGB(2, 1) & 0xFFFFFF, loaded.zoom));

        File text = tmp.resolve("notes.fltemplate").toFile();
        Files.writeString(text.toPath(), "hello=world\n");
        // A failed load must throw IOException and leave the earlier background mode in place.
        assertThrows(IOException.class, () -> TemplateManager.load(text, loaded));
        assertEquals(BackgroundMode.IMAGE, loaded.backgroundMode);
    }
}
