/*
 * Shows the caller's label list in a Swing table. The model holds that list itself, so edits made
 * to it elsewhere appear only after refresh() fires a change event.
 */
package com.cymevex;

import java.util.List;

import javax.swing.table.AbstractTableModel;

/** The labels table: the row number, then the nine fields of each label in the shared list. */
public class LabelTableModel extends AbstractTableModel {

    private static final String[] COLUMNS = {"#", "Name", "SKU", "Price", "Barcode", "QR/EPC", "Exp/Manf Date", "GST %", "HSN", "Brand"};

    private final List<Label> labels;

    public LabelTableModel(List<Label> labels) { this.labels = labels; }

    @Override public int getRowCount() { return labels.size(); }
    @Override public int getColumnCount() { return COLUMNS.length; }
    @Override public String getColumnName(int col) { return COLUMNS[col]; }

    @Override public Object getValueAt(int row, int col) {
        // Column 0 is the 1-based row number, so row 0 shows 1; column k shows field k - 1 of
        // Label.values().
        return col == 0 ? row + 1 : labels.get(row).values()[col - 1];
    }

    public void refresh() { fireTableDataChanged(); }

    public void removeRow(int row) {
        labels.remove(row);
        fireTableRowsDeleted(row, row);
    }
}
