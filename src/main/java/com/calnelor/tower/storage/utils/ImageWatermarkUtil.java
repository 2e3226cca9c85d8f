package com.calnelor.tower.storage.utils;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;

import javax.imageio.ImageIO;

/**
 * Draws a text watermark across an image.
 */
public class ImageWatermarkUtil {

    /**
     * Draws the image with the text across its middle, turned by degree around the centre (not
     * turned when null), and writes the result to os as a PNG.
     */
    public static void imageByText(String text, Image image, Integer degree, OutputStream os) {
        int width = image.getWidth(null);
        int height = image.getHeight(null);
        // TYPE_INT_RGB has no alpha, so transparent parts of the source come out black.
        BufferedImage marked = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = marked.createGraphics();
        g.drawImage(image, 0, 0, width, height, null);
        if (degree != null) {
            // The image is already drawn, so turning the graphics now turns only the text.
            g.rotate(Math.toRadians(degree), width / 2.0, height / 2.0);
        }
        g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_ATOP, 0.5f));
        g.setColor(Color.RED);
        // The font is a sixth of the image height and at least 12, so an image 100 high gives 16.
        g.setFont(new Font("SansSerif", Font.BOLD, Math.max(12, height / 6)));
        int textWidth = g.getFontMetrics().stringWidth(text);
        g.drawString(text, (width - textWidth) / 2, height / 2);
        g.dispose();
        try {
            ImageIO.write(marked, "png", os);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }
}
