/*
 * Builds the main Swing window of a label designer: a settings column on the left, a live preview
 * on the right and a table of label rows below. One LayoutState and one list of Label objects are
 * shared with the preview panel and the table model. Handlers change them on the event thread and
 * then call refreshAll so both views redraw. Page presets, spinners and template loading push
 * values into the state, and a guard flag keeps spinner listeners from writing stale values back
 * while controls are being synced. Exports pass the state and labels to exporter classes, and PDF
 * export and spreadsheet import run on a SwingWorker.
 */
package com.cymevex;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JColorChooser;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JSpinner;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.swing.table.DefaultTableCellRenderer;

import com.cymevex.LayoutState.BackgroundMode;
import com.cymevex.LayoutState.Preset;

/**
 * All handlers here run on the Swing event thread; only the two SwingWorker doInBackground methods
 * run elsewhere.
 */
public class LabelApp extends JFrame {

    /**
     * Single mutable layout model read by the preview and the exporters; controls write into its
     * public fields directly.
     */
    private final LayoutState state = new LayoutState();
    /**
     * Live list in display order; the preview and the table model are built from this instance,
     * and refreshAll hands it to the preview again after each change.
     */
    private final List<Label> labels = new ArrayList<>();

    /**
     * Field initializers run in declaration order, so state and labels must stay declared above
     * these two or the constructors would receive null.
     */
    private final PreviewPanel previewPanel = new PreviewPanel(state, labels);
    private final LabelTableModel tableModel = new LabelTableModel(labels);
    /**
     * Assigned in buildLabelsTablePanel; read by the delete handler to find the selected row.
     */
    private JTable labelsTable;

    // Grid controls
    private JComboBox<Preset> presetCombo;
    private JSpinner pageWField, pageHField;
    /**
     * Panel holding the width/height spinners; shown only when the state reports the chosen preset
     * as not known.
     */
    private JPanel customSizeRow;
    private JSpinner rowsField, colsField;
    private JSpinner marginTopField, marginLeftField, gapXField, gapYField;
    private JCheckBox toggleGridBox;
    private JLabel zoomLabel;
    private boolean syncingSpinners; // true while the spinners are set from the state

    // Background controls
    private JLabel bgStatusLabel;
    /**
     * 32×32 thumbnail of the current icon, emptied when no icon is set.
     */
    private JLabel iconPreviewLabel;

    // Single-label fields
    private JTextField fName, fSKU, fPrice, fBarcode, fQR, fDate, fGST, fHSN, fBrand;

    /**
     * Shared by the background and icon choosers; FileNameExtensionFilter matches extensions
     * without regard to case.
     */
    private static final FileNameExtensionFilter IMAGE_FILTER =
            new FileNameExtensionFilter("Image files (*.png, *.jpg, *.jpeg, *.gif, *.bmp)", "png", "jpg", "jpeg", "gif", "bmp");
    private static final FileNameExtensionFilter TEMPLATE_FILTER =
            new FileNameExtensionFilter("CymeVex template (*.fltemplate)", "fltemplate");

    public LabelApp() {
        super("🏷 CymeVex V1.3 — Label Creation Platform");
        // Closing the window ends the whole process through System.exit.
        setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        setLayout(new BorderLayout());

        JSplitPane topSplit = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, buildSettingsPanel(), buildPreviewPanel());
        // Weight 0 gives all extra width on resize to the preview side; the settings column starts
        // 549 px wide.
        topSplit.setResizeWeight(0);
        topSplit.setDividerLocation(549);

        JSplitPane mainSplit = new JSplitPane(JSplitPane.VERTICAL_SPLIT, topSplit, buildLabelsTablePanel());
        // 72% of any extra height goes to the settings/preview row and the rest to the table.
        mainSplit.setResizeWeight(0.72);

        add(mainSplit, BorderLayout.CENTER);

        // Must run after the panels are built: it writes to customSizeRow and the row/col
        // spinners, which are null until then.
        applyPreset(Preset.A4);
        refreshAll();

        setSize(1400, 900);
        setLocationRelativeTo(null);
    }

    // ====================== Settings panel ======================

    private JComponent buildSettingsPanel() {
        JPanel panel = new JPanel();
        // Vertical BoxLayout; the labeled and row helpers give each child left alignment and a
        // capped height so the column lays out evenly.
        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
        panel.setBorder(new EmptyBorder(10, 10, 10, 10));

        // Header: title + reset
        JPanel header = new JPanel(new BorderLayout());
        header.add(new JLabel("<html><b>Input &amp; Settings</b></html>"), BorderLayout.WEST);
        JButton resetBtn = new JButton("Reset");
        resetBtn.addActionListener(this::onReset);
        header.add(resetBtn, BorderLayout.EAST);
        panel.add(header);
        panel.add(Box.createVerticalStrut(8));

        // Preset
        panel.add(labeled("Choose Page / Template", presetCombo = new JComboBox<>(Preset.values())));
        // Fires on each selection; applyPreset decides whether the custom size row is shown.
        presetCombo.addActionListener(e -> applyPreset((Preset) presetCombo.getSelectedItem()));

        // Custom size row (hidden unless CUSTOM)
        pageWField = new JSpinner(new SpinnerNumberModel(210.0, 1.0, 2000.0, 1.0));
        pageHField = new JSpinner(new SpinnerNumberModel(297.0, 1.0, 2000.0, 1.0));
        customSizeRow = row(labeled("Width (mm)", pageWField), labeled("Height (mm)", pageHField));
        customSizeRow.setVisible(false);
        // These listeners are not behind syncingSpinners, so setting these spinners from code also
        // writes the state and refreshes.
        pageWField.addChangeListener(e -> { state.pageWmm = (Double) pageWField.getValue(); refreshAll(); });
        pageHField.addChangeListener(e -> { state.pageHmm = (Double) pageHField.getValue(); refreshAll(); });
        panel.add(customSizeRow);

        // Grid rows/cols
        rowsField = intSpinner(state.rows, 1, 100);
        colsField = intSpinner(state.cols, 1, 100);
        panel.add(row(labeled("Rows", rowsField), labeled("Cols", colsField)));

        // Margins
        marginTopField = mmSpinner(state.marginTop);
        marginLeftField = mmSpinner(state.marginLeft);
        panel.add(row(labeled("Top Margin (mm)", marginTopField), labeled("Left Margin (mm)", marginLeftField)));

        // Gaps
        gapXField = mmSpinner(state.gapX);
        gapYField = mmSpinner(state.gapY);
        panel.add(row(labeled("Horizontal Gap (mm)", gapXField), labeled("Vertical Gap (mm)", gapYField)));

        // One shared listener for all six: any change copies every spinner value into the state at
        // once, so the state mirrors the whole set and not just the spinner that moved.
        for (JSpinner sp : new JSpinner[]{rowsField, colsField, marginTopField, marginLeftField, gapXField, gapYField}) {
            sp.addChangeListener(e -> {
                // Skipped while code pushes state into the spinners; otherwise the first setValue
                // would copy the other, not yet updated, spinners back over the state.
                if (syncingSpinners) return;
                state.rows = (Integer) rowsField.getValue();
                state.cols = (Integer) colsField.getValue();
                state.marginTop = (Double) marginTopField.getValue();
                state.marginLeft = (Double) marginLeftField.getValue();
                state.gapX = (Double) gapXField.getValue();
                state.gapY = (Double) gapYField.getValue();
                refreshAll();
            });
        }

        toggleGridBox = new JCheckBox("5 mm Grid Overlay", true);
        // Only the preview's grid flag changes before it repaints; the state and the table are not
        // touched.
        toggleGridBox.addActionListener(e -> {
            previewPanel.setShowGrid(toggleGridBox.isSelected());
            previewPanel.repaint();
        });
        panel.add(toggleGridBox);

        panel.add(new JSeparator());
        panel.add(Box.createVerticalStrut(6));

        // --- Background ---
        panel.add(new JLabel("<html><b>Label Background</b></html>"));
        bgStatusLabel = new JLabel("None");
        bgStatusLabel.setFont(bgStatusLabel.getFont().deriveFont(Font.ITALIC, 11f));
        panel.add(bgStatusLabel);
        JPanel bgRow = new JPanel(new FlowLayout(FlowLayout.LEFT, 4, 2));
        JButton bgColorBtn = new JButton("Choose Color…");
        JButton bgImageBtn = new JButton("Choose Image…");
        JButton bgClearBtn = new JButton("Clear");
        bgColorBtn.addActionListener(this::onChooseBackgroundColor);
        bgImageBtn.addActionListener(this::onChooseBackgroundImage);
        bgClearBtn.addActionListener(this::onClearBackground);
        bgRow.add(bgColorBtn);
        bgRow.add(bgImageBtn);
        bgRow.add(bgClearBtn);
        panel.add(bgRow);

        panel.add(new JSeparator());
        panel.add(Box.createVerticalStrut(6));

        // --- Icon ---
        panel.add(new JLabel("<html><b>Label Icon / Logo</b></html>"));
        JPanel iconRow = new JPanel(new FlowLayout(FlowLayout.LEFT, 6, 2));
        iconPreviewLabel = new JLabel();
        iconPreviewLabel.setPreferredSize(new Dimension(32, 32));
        iconPreviewLabel.setBorder(BorderFactory.createDashedBorder(Color.GRAY));
        JButton iconChooseBtn = new JButton("Choose Icon…");
        JButton iconClearBtn = new JButton("Clear");
        iconChooseBtn.addActionListener(this::onChooseIcon);
        iconClearBtn.addActionListener(this::onClearIcon);
        iconRow.add(iconPreviewLabel);
        iconRow.add(iconChooseBtn);
        iconRow.add(iconClearBtn);
        panel.add(iconRow);
        panel.add(new JLabel("<html><small>Stamped in the top-right corner of every label.</small></html>"));

        panel.add(new JSeparator());
        panel.add(Box.createVerticalStrut(6));

        // --- Template save/load ---
        panel.add(new JLabel("<html><b>Template</b></html>"));
        JPanel templateRow = new JPanel(new FlowLayout(FlowLayout.LEFT, 4, 2));
        JButton saveTemplateBtn = new JButton("Save Template…");
        JButton loadTemplateBtn = new JButton("Load Template…");
        saveTemplateBtn.addActionListener(this::onSaveTemplate);
        loadTemplateBtn.addActionListener(this::onLoadTemplate);
        templateRow.add(saveTemplateBtn);
        templateRow.add(loadTemplateBtn);
        panel.add(templateRow);
        panel.add(new JLabel("<html><small>Saves page/grid size, background, and icon (not label data) for reuse.</small></html>"));

        panel.add(new JSeparator());
        panel.add(Box.createVerticalStrut(6));

        // Single label inputs
        panel.add(new JLabel("<html><b>Single Label Data (for quick test)</b></html>"));
        // Plain text fields with no validation; onAddSingle reads them verbatim.
        fName = textField(); fSKU = textField(); fPrice = textField(); fBarcode = textField();
        fQR = textField(); fDate = textField(); fGST = textField(); fHSN = textField(); fBrand = textField();
        panel.add(labeled("Product Name", fName));
        panel.add(row(labeled("SKU", fSKU), labeled("Price", fPrice)));
        panel.add(labeled("Barcode (auto: EAN-13 / EPC / Code128)", fBarcode));
        panel.add(labeled("QR text/URL or EPC", fQR));
        panel.add(labeled("Exp/Manf Date", fDate));
        panel.add(row(labeled("GST %", fGST), labeled("HSN", fHSN)));
        panel.add(labeled("Brand", fBrand));

        JButton addBtn = new JButton("+ Add to Grid");
        addBtn.addActionListener(this::onAddSingle);
        panel.add(addBtn);

        panel.add(new JSeparator());
        panel.add(Box.createVerticalStrut(6));

        JLabel headerLabel = new JLabel("<html><b>Bulk Import</b>"
                + "&nbsp;&nbsp;&nbsp;<u style='color:#ce1212'>\uD83D\uDCE5 Download sample xlsx file</u></html>");
        // A JLabel has no action events, so a mouse listener plus the hand cursor make it behave
        // as a link.
        headerLabel.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        headerLabel.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                // Desktop.browse can throw when no browser or desktop support is present; the
                // error is only printed and the user sees nothing.
                try {
                    Desktop.getDesktop().browse(new URI("https://www.sample-host.example/sample_bulk_file.xlsx"));
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });
        panel.add(headerLabel);
        JButton importBtn = new JButton("Choose File…");
        importBtn.addActionListener(this::onImportXlsx);
        panel.add(importBtn);
        panel.add(new JLabel("<html><small>A: Name, B: SKU, C: Price, D: Barcode, E: QR/EPC,<br>F: Expiry/Manufacturing, G: GST, H: HSN, I: Brand</small></html>"));

        panel.add(Box.createVerticalStrut(8));

        // Zoom
        JPanel zoomRow = new JPanel(new FlowLayout(FlowLayout.LEFT, 4, 0));
        JButton zoomInBtn = new JButton("Zoom In");
        JButton zoomOutBtn = new JButton("Zoom Out");
        zoomLabel = new JLabel("100%");
        // Steps of 0.1 either way; setZoom clamps the result to the 0.3–3.0 range.
        zoomInBtn.addActionListener(e -> setZoom(state.zoom + 0.1));
        zoomOutBtn.addActionListener(e -> setZoom(state.zoom - 0.1));
        zoomRow.add(zoomInBtn); zoomRow.add(zoomOutBtn); zoomRow.add(zoomLabel);
        panel.add(zoomRow);

        panel.add(new JSeparator());
        panel.add(Box.createVerticalStrut(6));

        // Export
        JPanel exportRow = new JPanel(new GridLayout(0, 1, 4, 4));
        JButton pdfBtn = new JButton("Generate PDF");
        JButton zplBtn = new JButton("Export ZPL");
        JButton tsplBtn = new JButton("Export TSPL");
        pdfBtn.addActionListener(this::onGeneratePdf);
        zplBtn.addActionListener(this::onExportZpl);
        tsplBtn.addActionListener(this::onExportTspl);
        exportRow.add(pdfBtn); exportRow.add(zplBtn); exportRow.add(tsplBtn);
        panel.add(exportRow);

        // The whole settings column scrolls, moving 16 px per wheel or arrow step.
        JScrollPane scroll = new JScrollPane(panel);
        scroll.setBorder(null);
        scroll.getVerticalScrollBar().setUnitIncrement(16);
        return scroll;
    }

    private JComponent buildPreviewPanel() {
        JPanel wrap = new JPanel(new BorderLayout());
        JPanel header = new JPanel(new BorderLayout());

        JPanel leftPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 5, 0));
        leftPanel.add(new JLabel("<html><b>Live Preview</b></html>"));

        JButton tutorialBtn = new JButton("<html><u><b>Watch Tutorial</b></u></html>");
        // Border, fill, focus ring and opacity are turned off so the button draws like a
        // hyperlink.
        tutorialBtn.setBorderPainted(false);
        tutorialBtn.setContentAreaFilled(false);
        tutorialBtn.setFocusPainted(false);
        tutorialBtn.setOpaque(false);
        tutorialBtn.setForeground(new Color(0, 102, 204));
        tutorialBtn.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        tutorialBtn.setToolTipText("Open Tutorial");
        tutorialBtn.addActionListener(e -> {
            try { Desktop.getDesktop().browse(new URI("https://www.youtube.com/watch?v=SejHWA1MOBA")); }
            catch (Exception ex) { ex.printStackTrace(); }
        });
        leftPanel.add(tutorialBtn);

        JButton websiteBtn = new JButton("<html><u><b>Powered By Sample Vendor</b></u></html>");
        websiteBtn.setBorderPainted(false);
        websiteBtn.setContentAreaFilled(false);
        websiteBtn.setFocusPainted(false);
        websiteBtn.setOpaque(false);
        websiteBtn.setForeground(new Color(206, 18, 18));
        websiteBtn.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        websiteBtn.addActionListener(e -> {
            try { Desktop.getDesktop().browse(new URI("https://www.sample-vendor.example/")); } catch (Exception ex) { ex.printStackTrace(); }
        });
        websiteBtn.setToolTipText("Open Sample Vendor website");
        leftPanel.add(websiteBtn);

        header.add(leftPanel, BorderLayout.WEST);

        JButton refillBtn = new JButton("Fill Grid with Current Labels");
        // Turns the preview's force-fill flag on; in this class only onReset turns it back off.
        refillBtn.addActionListener(e -> { previewPanel.setForceFill(true); refreshAll(); });
        header.add(refillBtn, BorderLayout.EAST);
        wrap.add(header, BorderLayout.NORTH);

        JScrollPane scroll = new JScrollPane(previewPanel);
        // Both directions scroll 16 px per step so a zoomed preview larger than the viewport can
        // be panned.
        scroll.getVerticalScrollBar().setUnitIncrement(16);
        scroll.getHorizontalScrollBar().setUnitIncrement(16);
        wrap.add(scroll, BorderLayout.CENTER);
        wrap.add(new JLabel(" Zoom affects preview only. Edit rows/cols/margins/gaps on the left to adjust the grid."), BorderLayout.SOUTH);
        return wrap;
    }

    private JComponent buildLabelsTablePanel() {
        JPanel panel = new JPanel(new BorderLayout());
        panel.setBorder(new EmptyBorder(6, 10, 10, 10));

        JPanel header = new JPanel(new BorderLayout());
        header.add(new JLabel("<html><b>Labels Data</b></html>"), BorderLayout.WEST);
        JPanel btns = new JPanel(new FlowLayout(FlowLayout.RIGHT, 6, 0));
        JButton clearBtn = new JButton("Clear");
        JButton duplicateBtn = new JButton("Duplicate to Fill");
        JButton downloadJsonBtn = new JButton("Download JSON");
        JButton deleteRowBtn = new JButton("Delete Selected Row");
        clearBtn.addActionListener(this::onClearLabels);
        duplicateBtn.addActionListener(this::onDuplicateToFill);
        downloadJsonBtn.addActionListener(this::onDownloadJson);
        deleteRowBtn.addActionListener(this::onDeleteSelectedRow);
        btns.add(deleteRowBtn);
        btns.add(duplicateBtn); btns.add(clearBtn); btns.add(downloadJsonBtn);
        header.add(btns, BorderLayout.EAST);
        panel.add(header, BorderLayout.NORTH);

        // The table reads from tableModel; no row sorter is set, so view row indexes equal model
        // indexes, which onDeleteSelectedRow relies on.
        labelsTable = new JTable(tableModel);
        labelsTable.setFillsViewportHeight(true);
        labelsTable.setRowHeight(22);
        DefaultTableCellRenderer center = new DefaultTableCellRenderer();
        center.setHorizontalAlignment(SwingConstants.CENTER);
        // Column 0 is held to at most 50 px and centered.
        labelsTable.getColumnModel().getColumn(0).setMaxWidth(50);
        labelsTable.getColumnModel().getColumn(0).setCellRenderer(center);

        panel.add(new JScrollPane(labelsTable), BorderLayout.CENTER);
        return panel;
    }

    // ====================== Small helpers ======================

    private static JPanel labeled(String label, JComponent field) {
        // Caption above, field below; the maximum size is fixed to the preferred height so a
        // vertical BoxLayout widens the pair but never stretches it taller.
        JPanel p = new JPanel(new BorderLayout(0, 2));
        p.setBorder(new EmptyBorder(3, 0, 3, 0));
        JLabel l = new JLabel(label);
        l.setFont(l.getFont().deriveFont(Font.PLAIN, 11f));
        p.add(l, BorderLayout.NORTH);
        p.add(field, BorderLayout.CENTER);
        // Every child of the settings panel uses LEFT_ALIGNMENT; mixed alignments in a BoxLayout
        // would shift components sideways.
        p.setAlignmentX(Component.LEFT_ALIGNMENT);
        p.setMaximumSize(new Dimension(Integer.MAX_VALUE, p.getPreferredSize().height));
        return p;
    }

    private static JPanel row(JComponent a, JComponent b) {
        // Two equal-width cells with an 8 px gap; the height cap works as in labeled.
        JPanel p = new JPanel(new GridLayout(1, 2, 8, 0));
        p.add(a); p.add(b);
        p.setAlignmentX(Component.LEFT_ALIGNMENT);
        p.setMaximumSize(new Dimension(Integer.MAX_VALUE, p.getPreferredSize().height));
        return p;
    }

    /**
     * int arguments give an Integer model, matching the (Integer) casts in the spinner listener.
     */
    private static JSpinner intSpinner(int value, int min, int max) {
        return new JSpinner(new SpinnerNumberModel(value, min, max, 1));
    }

    /**
     * Millimetre spinner from 0 to 500 in 0.5 steps, returning Double values.
     */
    private static JSpinner mmSpinner(double value) {
        return new JSpinner(new SpinnerNumberModel(value, 0.0, 500.0, 0.5));
    }

    private static JTextField textField() {
        JTextField tf = new JTextField();
        // Caps height at 26 px so BoxLayout does not stretch the field vertically.
        tf.setMaximumSize(new Dimension(Integer.MAX_VALUE, 26));
        return tf;
    }

    // ====================== State + handlers ======================

    private void applyPreset(Preset preset) {
        // The state applies the preset and reports whether it has fixed dimensions; false is the
        // custom case.
        boolean known = state.applyPreset(preset);
        customSizeRow.setVisible(!known);
        if (!known) { // CUSTOM
            // These setValue calls go through the unguarded size listeners, each writing the state
            // and refreshing.
            pageWField.setValue(state.pageWmm);
            pageHField.setValue(state.pageHmm);
            return; // don't overwrite rows/cols — keep whatever the user set
        }
        // Guard on so the shared listener stays idle while rows and cols are set; a single
        // refreshAll follows.
        syncingSpinners = true;
        rowsField.setValue(state.rows);
        colsField.setValue(state.cols);
        syncingSpinners = false;
        refreshAll();
    }

    private void setZoom(double z) {
        // Clamped to 0.3–3.0: at 2.95, Zoom In asks for 3.05 and gets 3.0, shown as 300%;
        // Math.round hides float drift such as 1.1 × 100 = 110.00000000000001.
        state.zoom = Math.max(0.3, Math.min(3.0, z));
        zoomLabel.setText(Math.round(state.zoom * 100) + "%");
        refreshAll();
    }

    private void refreshAll() {
        // Hands the preview the same list again, then redraws it and the table; every state or
        // label change ends here.
        previewPanel.setLabels(labels);
        previewPanel.refresh();
        tableModel.refresh();
    }

    private void onAddSingle(ActionEvent e) {
        // Builds a Label from the nine fields in constructor order; empty fields are accepted and
        // the fields keep their text, so repeated clicks add identical labels.
        Label l = new Label(fName.getText(), fSKU.getText(), fPrice.getText(),
                fBarcode.getText(), fQR.getText(), fDate.getText(), fGST.getText(), fHSN.getText(), fBrand.getText());
        labels.add(l);
        refreshAll();
    }

    private void onImportXlsx(ActionEvent e) {
        JFileChooser chooser = new JFileChooser();
        chooser.setFileFilter(new FileNameExtensionFilter("Excel files (*.xlsx, *.xls)", "xlsx", "xls"));
        // Cancel or close leaves everything as it is.
        if (chooser.showOpenDialog(this) != JFileChooser.APPROVE_OPTION) return;
        File f = chooser.getSelectedFile();

        // Wait cursor while the file is parsed off the event thread.
        setBusy(true);
        SwingWorker<List<Label>, Void> worker = new SwingWorker<>() {
            @Override protected List<Label> doInBackground() throws Exception {
                // Runs on a worker thread and touches no Swing component or shared list; its
                // result reaches done() through get().
                return XlsxImporter.importFile(f);
            }
            @Override protected void done() {
                // done() runs on the event thread; the cursor is restored first so it resets on
                // failure too.
                setBusy(false);
                try {
                    List<Label> imported = get();
                    // Imported rows are appended after the existing labels, not put in their
                    // place.
                    labels.addAll(imported);
                    refreshAll();
                    JOptionPane.showMessageDialog(LabelApp.this, imported.size() + " label(s) imported.", "Bulk Import", JOptionPane.INFORMATION_MESSAGE);
                } catch (Exception ex) {
                    // get() wraps a parse failure in ExecutionException, whose message is the
                    // cause's class name and message text.
                    JOptionPane.showMessageDialog(LabelApp.this, "Error processing file: " + ex.getMessage(), "Import Error", JOptionPane.ERROR_MESSAGE);
                }
            }
        };
        worker.execute();
    }

    private void onReset(ActionEvent e) {
        int choice = JOptionPane.showConfirmDialog(this, "Reset all fields, labels, and preview?", "Confirm Reset", JOptionPane.YES_NO_OPTION);
        // Any answer other than Yes, including closing the dialog, leaves everything unchanged.
        if (choice != JOptionPane.YES_OPTION) return;

        fName.setText(""); fSKU.setText(""); fPrice.setText(""); fBarcode.setText("");
        fQR.setText(""); fDate.setText(""); fGST.setText(""); fHSN.setText(""); fBrand.setText("");

        labels.clear();
        // Zoom is set directly, bypassing setZoom, so the zoom text is reset by hand.
        state.zoom = 1.0;
        zoomLabel.setText("100%");

        state.backgroundMode = BackgroundMode.NONE;
        state.backgroundColor = null;
        state.labelBackgroundImage = null;
        state.labelIconImage = null;
        updateBackgroundStatusLabel();
        updateIconPreview();

        // The explicit applyPreset call makes the A4 reset happen whether or not the combo's
        // listener runs for this selection.
        presetCombo.setSelectedItem(Preset.A4);
        applyPreset(Preset.A4);
        // Clears the flag set by the fill-grid button before the final refresh.
        previewPanel.setForceFill(false);
        refreshAll();
    }

    private void onChooseBackgroundColor(ActionEvent e) {
        // Opens the chooser at the current color, or white when none is set; a null result means
        // the dialog was cancelled.
        Color initial = state.backgroundColor != null ? state.backgroundColor : Color.WHITE;
        Color chosen = JColorChooser.showDialog(this, "Choose Label Background Color", initial);
        if (chosen == null) return;
        state.backgroundColor = chosen;
        // Mode and color are set together, which updateBackgroundStatusLabel relies on when it
        // reads the color.
        state.backgroundMode = BackgroundMode.COLOR;
        updateBackgroundStatusLabel();
        refreshAll();
    }

    private void onChooseBackgroundImage(ActionEvent e) {
        JFileChooser chooser = new JFileChooser();
        chooser.setFileFilter(IMAGE_FILTER);
        if (chooser.showOpenDialog(this) != JFileChooser.APPROVE_OPTION) return;
        File f = chooser.getSelectedFile();
        try {
            // ImageIO.read returns null, rather than throwing, when no installed reader recognises
            // the file, so both paths end in an error dialog.
            BufferedImage img = ImageIO.read(f);
            if (img == null) { error("That file doesn't look like a supported image."); return; }
            state.labelBackgroundImage = img;
            // The stored background color is left in place; only the mode switches to IMAGE.
            state.backgroundMode = BackgroundMode.IMAGE;
            updateBackgroundStatusLabel();
            refreshAll();
        } catch (IOException ex) {
            error("Failed to load image: " + ex.getMessage());
        }
    }

    private void onClearBackground(ActionEvent e) {
        state.backgroundMode = BackgroundMode.NONE;
        state.backgroundColor = null;
        state.labelBackgroundImage = null;
        updateBackgroundStatusLabel();
        refreshAll();
    }

    private void updateBackgroundStatusLabel() {
        switch (state.backgroundMode) {
            // Masking with 0xFFFFFF drops the alpha byte: opaque red has getRGB 0xFFFF0000 and
            // prints #FF0000; %06X keeps leading zeros, so blue prints #0000FF.
            case COLOR -> bgStatusLabel.setText(String.format("Solid color (#%06X)", state.backgroundColor.getRGB() & 0xFFFFFF));
            // Reports the pixel size, e.g. Image (600×400px); needs labelBackgroundImage to be set
            // whenever the mode is IMAGE.
            case IMAGE -> bgStatusLabel.setText("Image ("
                    + state.labelBackgroundImage.getWidth() + "×"
                    + state.labelBackgroundImage.getHeight() + "px)");
            default -> bgStatusLabel.setText("None");
        }
    }

    private void onChooseIcon(ActionEvent e) {
        JFileChooser chooser = new JFileChooser();
        chooser.setFileFilter(IMAGE_FILTER);
        if (chooser.showOpenDialog(this) != JFileChooser.APPROVE_OPTION) return;
        File f = chooser.getSelectedFile();
        try {
            BufferedImage img = ImageIO.read(f);
            if (img == null) { error("That file doesn't look like a supported image."); return; }
            // The icon has no mode flag; a non-null image is the whole setting.
            state.labelIconImage = img;
            updateIconPreview();
            refreshAll();
        } catch (IOException ex) {
            error("Failed to load icon image: " + ex.getMessage());
        }
    }

    private void onClearIcon(ActionEvent e) {
        state.labelIconImage = null;
        updateIconPreview();
        refreshAll();
    }

    private void updateIconPreview() {
        if (state.labelIconImage == null) {
            iconPreviewLabel.setIcon(null);
        } else {
            // Both sizes are given, so the thumbnail is forced to 28×28 inside the 32 px label and
            // a non-square icon appears stretched here.
            Image scaled = state.labelIconImage.getScaledInstance(28, 28, Image.SCALE_SMOOTH);
            iconPreviewLabel.setIcon(new ImageIcon(scaled));
        }
    }

    private void onSaveTemplate(ActionEvent e) {
        JFileChooser chooser = new JFileChooser();
        chooser.setFileFilter(TEMPLATE_FILTER);
        chooser.setSelectedFile(new File("my-template.fltemplate"));
        if (chooser.showSaveDialog(this) != JFileChooser.APPROVE_OPTION) return;
        // A name typed without .fltemplate gets the extension appended.
        File f = ensureExt(chooser.getSelectedFile(), ".fltemplate");
        try {
            // Writes from the live state; the label list is not passed in.
            TemplateManager.save(f, state);
            info("Template saved to " + f.getAbsolutePath());
        } catch (IOException ex) {
            error("Failed to save template: " + ex.getMessage());
        }
    }

    private void onLoadTemplate(ActionEvent e) {
        JFileChooser chooser = new JFileChooser();
        chooser.setFileFilter(TEMPLATE_FILTER);
        if (chooser.showOpenDialog(this) != JFileChooser.APPROVE_OPTION) return;
        File f = chooser.getSelectedFile();
        try {
            // The state is filled first and then pushed into the controls below; if load throws,
            // none of those control updates run.
            TemplateManager.load(f, state);
            // Sync every UI control with the newly loaded state.
            presetCombo.setSelectedItem(Preset.CUSTOM);
            customSizeRow.setVisible(true);
            pageWField.setValue(state.pageWmm);
            pageHField.setValue(state.pageHmm);
            // Without the guard, setting rowsField would copy the old margin and gap spinner
            // values into the state before their own setValue calls: a loaded top margin of 12
            // would be overwritten by the previous 5 and then written back to the spinner as 5.
            syncingSpinners = true;
            rowsField.setValue(state.rows);
            colsField.setValue(state.cols);
            marginTopField.setValue(state.marginTop);
            marginLeftField.setValue(state.marginLeft);
            gapXField.setValue(state.gapX);
            gapYField.setValue(state.gapY);
            syncingSpinners = false;
            updateBackgroundStatusLabel();
            updateIconPreview();
            refreshAll();
            info("Template loaded from " + f.getAbsolutePath());
        } catch (IOException ex) {
            error("Failed to load template: " + ex.getMessage());
        }
    }

    private void onDuplicateToFill(ActionEvent e) {
        // Nothing to copy from; this also avoids a modulo by zero below.
        if (labels.isEmpty()) return;
        // Cells still empty: with 2 rows × 3 cols and 2 labels, needed is 4; when the labels
        // already fill or exceed the grid it is 0.
        int needed = Math.max(0, state.rows * state.cols - labels.size());
        int originalSize = labels.size();
        // originalSize fixes the cycle to the labels present before the loop, so labels A,B become
        // A,B,A,B,A,B; each added entry is a copy() of an original.
        for (int i = 0; i < needed; i++) labels.add(labels.get(i % originalSize).copy());
        refreshAll();
    }

    private void onClearLabels(ActionEvent e) { labels.clear(); refreshAll(); }

    private void onDeleteSelectedRow(ActionEvent e) {
        // -1 when no row is selected.
        int row = labelsTable.getSelectedRow();
        if (row < 0) return;
        // Removal goes through tableModel rather than the list directly.
        tableModel.removeRow(row);
        refreshAll();
    }

    private void onDownloadJson(ActionEvent e) {
        JFileChooser chooser = new JFileChooser();
        chooser.setSelectedFile(new File("labels.json"));
        if (chooser.showSaveDialog(this) != JFileChooser.APPROVE_OPTION) return;
        File f = chooser.getSelectedFile();
        // Written as UTF-8 explicitly rather than in the platform default charset.
        try (Writer w = new FileWriter(f, StandardCharsets.UTF_8)) {
            // Hand-built array of each label's toJson text, with a comma after every element but
            // the last; an empty list gives an empty array.
            w.write("[\n");
            for (int i = 0; i < labels.size(); i++) {
                w.write(labels.get(i).toJson());
                w.write(i < labels.size() - 1 ? ",\n" : "\n");
            }
            w.write("]\n");
            info("Saved to " + f.getAbsolutePath());
        } catch (IOException ex) {
            error("Failed to write JSON: " + ex.getMessage());
        }
    }

    private void onGeneratePdf(ActionEvent e) {
        // Nothing to export; the error shows before any file dialog opens.
        if (labels.isEmpty()) { error("Add at least one label first."); return; }
        JFileChooser chooser = new JFileChooser();
        chooser.setSelectedFile(new File("labels.pdf"));
        chooser.setFileFilter(new FileNameExtensionFilter("PDF files (*.pdf)", "pdf"));
        if (chooser.showSaveDialog(this) != JFileChooser.APPROVE_OPTION) return;
        File f = ensureExt(chooser.getSelectedFile(), ".pdf");

        setBusy(true);
        SwingWorker<Void, Void> worker = new SwingWorker<>() {
            // The worker gets a new ArrayList of the labels, so adding or removing labels during
            // export does not change the list it iterates.
            @Override protected Void doInBackground() throws Exception { PdfExporter.export(f, state, new ArrayList<>(labels)); return null; }
            @Override protected void done() {
                setBusy(false);
                try { get(); info("PDF saved to " + f.getAbsolutePath()); }
                catch (Exception ex) { error("Failed to generate PDF: " + ex.getCause()); }
            }
        };
        worker.execute();
    }

    private void onExportZpl(ActionEvent e) {
        if (labels.isEmpty()) { error("Add at least one label first."); return; }
        // The ZPL text is built on the event thread before the save dialog opens, so a cancel
        // discards it.
        saveText(LabelExporter.buildZPL(state, labels), "labels.zpl", "ZPL files (*.zpl)", "zpl");
    }

    private void onExportTspl(ActionEvent e) {
        if (labels.isEmpty()) { error("Add at least one label first."); return; }
        saveText(LabelExporter.buildTSPL(state, labels), "labels.tspl", "TSPL files (*.tspl)", "tspl");
    }

    /**
     * Shared by both printer exports: default file name, single-extension filter, extension
     * enforced, UTF-8 write.
     */
    private void saveText(String content, String defaultName, String filterDesc, String ext) {
        JFileChooser chooser = new JFileChooser();
        chooser.setSelectedFile(new File(defaultName));
        chooser.setFileFilter(new FileNameExtensionFilter(filterDesc, ext));
        if (chooser.showSaveDialog(this) != JFileChooser.APPROVE_OPTION) return;
        File f = ensureExt(chooser.getSelectedFile(), "." + ext);
        try (Writer w = new FileWriter(f, StandardCharsets.UTF_8)) {
            w.write(content);
            info("Saved to " + f.getAbsolutePath());
        } catch (IOException ex) {
            error("Failed to write file: " + ex.getMessage());
        }
    }

    private static File ensureExt(File f, String ext) {
        // Case-insensitive check: LABELS.PDF is kept, labels becomes labels.pdf, and labels.txt
        // becomes labels.txt.pdf; a bare name with a null parent gives a relative file.
        return f.getName().toLowerCase().endsWith(ext) ? f : new File(f.getParentFile(), f.getName() + ext);
    }

    private void setBusy(boolean busy) {
        // Only the frame's cursor changes; input is not blocked, so other buttons still respond
        // while a worker runs.
        setCursor(Cursor.getPredefinedCursor(busy ? Cursor.WAIT_CURSOR : Cursor.DEFAULT_CURSOR));
    }

    /**
     * Both dialogs are modal and carry the app title; callers on the event thread wait until they
     * close.
     */
    private void info(String msg) { JOptionPane.showMessageDialog(this, msg, "CymeVex", JOptionPane.INFORMATION_MESSAGE); }
    private void error(String msg) { JOptionPane.showMessageDialog(this, msg, "CymeVex", JOptionPane.ERROR_MESSAGE); }

    public static void main(String[] args) {
        // The system look and feel has to be set before any component is created; if it fails, the
        // default one stays.
        try { UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName()); } catch (Exception ignored) {}
        // The frame is built and shown on the event thread, as Swing requires.
        SwingUtilities.invokeLater(() -> new LabelApp().setVisible(true));
    }
}
