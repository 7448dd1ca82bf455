/*
 * Saves and restores the LayoutState's page, grid, margin, gap and background settings as a
 * Properties text file, with images stored as Base64 PNG. save writes each field under its own
 * key. load parses every key into locals first and only then assigns them, so a file that fails
 * partway leaves the state as it was. Zoom and labels are not part of the file.
 */
package com.cymevex;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Base64;
import java.util.Properties;

import javax.imageio.ImageIO;

import com.cymevex.LayoutState.BackgroundMode;

/** .fltemplate files: page, grid, background and icon (images as Base64 PNG) as java.util.Properties; no label data, no zoom. */
public class TemplateManager {

    public static void save(File f, LayoutState s) throws IOException {
        Properties p = new Properties();
        p.setProperty("pageWmm", String.valueOf(s.pageWmm));
        p.setProperty("pageHmm", String.valueOf(s.pageHmm));
        p.setProperty("rows", String.valueOf(s.rows));
        p.setProperty("cols", String.valueOf(s.cols));
        p.setProperty("marginTop", String.valueOf(s.marginTop));
        p.setProperty("marginLeft", String.valueOf(s.marginLeft));
        p.setProperty("gapX", String.valueOf(s.gapX));
        p.setProperty("gapY", String.valueOf(s.gapY));
        p.setProperty("backgroundMode", s.backgroundMode.name());
        // getRGB packs alpha and colour into one int, which is often negative: opaque red is saved
        // as -65536.
        if (s.backgroundColor != null) p.setProperty("backgroundColor", String.valueOf(s.backgroundColor.getRGB()));
        // An absent image leaves its key out of the file, and load reads the missing key back as
        // null.
        if (s.labelBackgroundImage != null) p.setProperty("backgroundImage", toPng(s.labelBackgroundImage));
        if (s.labelIconImage != null) p.setProperty("iconImage", toPng(s.labelIconImage));
        try (OutputStream out = new FileOutputStream(f)) {
            p.store(out, "CymeVex template");
        }
    }

    public static void load(File f, LayoutState s) throws IOException {
        Properties p = new Properties();
        try (InputStream in = new FileInputStream(f)) {
            p.load(in);
            // A missing key reaches the parse as null and throws, just like a malformed number;
            // the catch below reports either as not a template.
            double pageW = Double.parseDouble(p.getProperty("pageWmm")), pageH = Double.parseDouble(p.getProperty("pageHmm"));
            int rows = Integer.parseInt(p.getProperty("rows")), cols = Integer.parseInt(p.getProperty("cols"));
            double marginTop = Double.parseDouble(p.getProperty("marginTop")), marginLeft = Double.parseDouble(p.getProperty("marginLeft"));
            double gapX = Double.parseDouble(p.getProperty("gapX")), gapY = Double.parseDouble(p.getProperty("gapY"));
            // The mode is stored by its enum name, so renaming a constant makes older files
            // unreadable.
            BackgroundMode mode = BackgroundMode.valueOf(p.getProperty("backgroundMode"));
            String color = p.getProperty("backgroundColor");
            BufferedImage background = fromPng(p.getProperty("backgroundImage")), icon = fromPng(p.getProperty("iconImage"));
            s.pageWmm = pageW; s.pageHmm = pageH; s.rows = rows; s.cols = cols;
            s.marginTop = marginTop; s.marginLeft = marginLeft; s.gapX = gapX; s.gapY = gapY;
            s.backgroundMode = mode;
            // Passing true keeps the alpha byte that getRGB saved.
            s.backgroundColor = color == null ? null : new Color(Integer.parseInt(color), true);
            s.labelBackgroundImage = background;
            s.labelIconImage = icon;
        } catch (RuntimeException e) {
            throw new IOException(f.getName() + " is not a CymeVex template");
        }
    }

    private static String toPng(BufferedImage img) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return Base64.getEncoder().encodeToString(out.toByteArray());
    }

    private static BufferedImage fromPng(String base64) throws IOException {
        // A key with no value gives null, which means no image.
        return base64 == null ? null : ImageIO.read(new ByteArrayInputStream(Base64.getDecoder().decode(base64)));
    }
}
