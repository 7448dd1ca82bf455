package com.cymevex;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.FormulaEvaluator;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;

/** Bulk import: the first sheet of an .xlsx or .xls, header row skipped, columns A to I as Label's fields. */
public class XlsxImporter {

    public static List<Label> importFile(File f) throws IOException {
        List<Label> labels = new ArrayList<>();
        DataFormatter formatter = new DataFormatter();
        try (Workbook wb = WorkbookFactory.create(f, null, true)) {
            FormulaEvaluator evaluator = wb.getCreationHelper().createFormulaEvaluator();
            for (Row row : wb.getSheetAt(0)) {
                if (row.getRowNum() == 0) continue;
                String[] v = new String[9];
                boolean blank = true;
                for (int i = 0; i < v.length; i++) {
                    Cell c = row.getCell(i);
                    // A whole number in General format (a barcode typed as a number) keeps all its digits.
                    v[i] = c != null && c.getCellType() == CellType.NUMERIC && c.getCellStyle().getDataFormat() == 0
                            && c.getNumericCellValue() == Math.rint(c.getNumericCellValue())
                            ? String.valueOf((long) c.getNumericCellValue())
                            : formatter.formatCellValue(c, evaluator).trim();
                    blank &= v[i].isEmpty();
                }
                if (!blank) labels.add(new Label(v[0], v[1], v[2], v[3], v[4], v[5], v[6], v[7], v[8]));
            }
        }
        return labels;
    }
}
