package com.cymevex;

import java.util.ArrayList;
import java.util.List;

/** One label's data, as typed in the window or read from a bulk-import row. */
public class Label {

    static final String[] FIELDS = {"name", "sku", "price", "barcode", "qr", "date", "gst", "hsn", "brand"};

    public String name, sku, price, barcode, qr, date, gst, hsn, brand;

    public Label(String name, String sku, String price, String barcode, String qr,
                 String date, String gst, String hsn, String brand) {
        this.name = name; this.sku = sku; this.price = price; this.barcode = barcode; this.qr = qr;
        this.date = date; this.gst = gst; this.hsn = hsn; this.brand = brand;
    }

    /** The nine fields in the order of FIELDS. */
    String[] values() { return new String[]{name, sku, price, barcode, qr, date, gst, hsn, brand}; }

    /** The text printed on the label, a line for each field that is set: the name first, then brand and the tagged fields. */
    List<String> textLines() {
        List<String> out = new ArrayList<>();
        String[][] parts = {{"", name}, {"", brand}, {"SKU: ", sku}, {"Price: ", price}, {"Date: ", date}, {"GST %: ", gst}, {"HSN: ", hsn}};
        for (String[] p : parts) if (!p[1].isBlank()) out.add(p[0] + p[1].trim());
        return out;
    }

    public Label copy() { return new Label(name, sku, price, barcode, qr, date, gst, hsn, brand); }

    /** True for 13 digits with a valid EAN-13 check digit; every other barcode is printed as Code 128. */
    public boolean isEan13() {
        if (!barcode.matches("\\d{13}")) return false;
        int sum = 0;
        for (int i = 0; i < 12; i++) sum += (barcode.charAt(i) - '0') * (i % 2 == 0 ? 1 : 3);
        return (10 - sum % 10) % 10 == barcode.charAt(12) - '0';
    }

    public String toJson() {
        StringBuilder sb = new StringBuilder("  {");
        String[] v = values();
        for (int i = 0; i < FIELDS.length; i++) {
            sb.append(i == 0 ? "" : ", ").append('"').append(FIELDS[i]).append("\": \"");
            for (char c : v[i].toCharArray()) {
                if (c == '"' || c == '\\') sb.append('\\').append(c);
                else if (c < 0x20) sb.append(String.format("\\u%04x", (int) c));
                else sb.append(c);
            }
            sb.append('"');
        }
        return sb.append('}').toString();
    }
}
