package com.cymevex;

import java.util.List;
import java.util.Locale;
import java.util.Map;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

/** Printer languages for thermal printers: one printed label per Label, sized to the grid's label cell, at 203 dpi. */
public class LabelExporter {

    /**
     * 8 dots a mm is about 203 dpi; a 70 mm cell is 560 dots wide.
     */
    private static final int DOTS_PER_MM = 8;

    public static String buildZPL(LayoutState s, List<Label> labels) { return build(s, labels, true); }

    public static String buildTSPL(LayoutState s, List<Label> labels) { return build(s, labels, false); }

    /** Lays each label out as the preview does (text top-left, barcode below it, QR bottom-right) in ZPL or TSPL. */
    private static String build(LayoutState s, List<Label> labels, boolean zpl) {
        int w = (int) Math.round(s.cellWmm() * DOTS_PER_MM), h = (int) Math.round(s.cellHmm() * DOTS_PER_MM);
        int pad = Math.min(w, h) / 20;
        StringBuilder sb = new StringBuilder();
        for (Label l : labels) {
            if (zpl) sb.append("^XA\n^CI28\n^PW").append(w).append("\n^LL").append(h).append('\n');
            else sb.append(String.format(Locale.ROOT, "SIZE %.1f mm,%.1f mm\nGAP %.1f mm,0 mm\nCLS\n", s.cellWmm(), s.cellHmm(), s.gapY));

            int qrModules = l.qr.isBlank() ? 0 : modules(l.qr, BarcodeFormat.QR_CODE);
            // QR: at most 35% of the width and the padded height, 1 to 10 dots a module; 560×297
            // with pad 14 allows 196 dots, so 25 modules get 7.
            int mag = qrModules == 0 ? 0 : Math.max(1, Math.min(10, Math.min(w * 35 / 100, h - 2 * pad) / qrModules));
            int qr = mag * qrModules, textW = w - 2 * pad - (qr > 0 ? qr + pad : 0);
            boolean ean = l.isEan13();
            int barModules = l.barcode.isBlank() ? 0 : modules(l.barcode, ean ? BarcodeFormat.EAN_13 : BarcodeFormat.CODE_128);
            int barH = barModules == 0 ? 0 : h * 3 / 10;

            List<String> lines = l.textLines();
            // Lines share four fifths of the height above the barcode, for a 5/4 pitch, capped at
            // 12%: h 297, pad 14, bar 89 and 3 lines give min(48, 35).
            int fs = lines.isEmpty() ? 0 : Math.min((h - 2 * pad - barH) * 4 / 5 / lines.size(), h * 12 / 100);
            int mul = Math.max(1, fs / 24); // TSPL font "3" is 24 dots high; "2" (20) and "1" (12) keep smaller lines apart
            String font = fs >= 24 ? "3" : fs >= 20 ? "2" : "1";
            for (int i = 0; i < lines.size(); i++) {
                int y = pad + i * fs * 5 / 4;
                if (zpl) sb.append("^FO").append(pad).append(',').append(y).append("^A0N,").append(fs).append(',').append(fs).append(field(lines.get(i)));
                else sb.append("TEXT ").append(pad).append(',').append(y).append(",\"").append(font).append("\",0,").append(mul).append(',').append(mul)
                        .append(',').append(quoted(lines.get(i)));
            }
            if (barH > 0) {
                // Bars take 3/4 of the band, leaving room for the printed digits under them.
                int module = Math.max(1, Math.min(4, textW / barModules)), y = h - pad - barH, bars = barH * 3 / 4;
                if (zpl) sb.append("^FO").append(pad).append(',').append(y).append("^BY").append(module)
                        .append(ean ? "^BEN," + bars + ",Y,N" : "^BCN," + bars + ",Y,N,N").append(field(l.barcode));
                else sb.append("BARCODE ").append(pad).append(',').append(y).append(ean ? ",\"EAN13\"," : ",\"128\",").append(bars)
                        .append(",1,0,").append(module).append(',').append(module).append(',').append(quoted(l.barcode));
            }
            if (qr > 0) {
                int x = w - pad - qr, y = h - pad - qr;
                // ZPL QR data opens with "MA,": error level M, automatic input.
                if (zpl) sb.append("^FO").append(x).append(',').append(y).append("^BQN,2,").append(mag).append(field("MA," + l.qr));
                else sb.append("QRCODE ").append(x).append(',').append(y).append(",M,").append(mag).append(",A,0,").append(quoted(l.qr));
            }
            sb.append(zpl ? "^XZ\n" : "PRINT 1\n");
        }
        return sb.toString();
    }

    /** Modules across the code (no quiet zone); 0 when the symbology can't hold the text. */
    private static int modules(String text, BarcodeFormat format) {
        try {
            // Size 0 with no margin gives the minimum matrix, whose width is the module count;
            // text the symbology rejects throws, and its code is left out.
            return new MultiFormatWriter().encode(text, format, 0, 0,
                    Map.of(EncodeHintType.MARGIN, 0, EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.M)).getWidth();
        } catch (Exception e) {
            return 0;
        }
    }

    /** A ZPL field, with ^FH hex escapes for the characters that would end it. */
    private static String field(String data) {
        // Backslashes go first; otherwise the backslash of each later escape would be escaped
        // again.
        return "^FH\\^FD" + data.replace("\\", "\\5C").replace("^", "\\5E").replace("~", "\\7E") + "^FS\n";
    }

    /** A TSPL string, with its escape for a double quote. */
    private static String quoted(String data) {
        return "\"" + data.replace("\"", "\\[\"]") + "\"\n";
    }
}
