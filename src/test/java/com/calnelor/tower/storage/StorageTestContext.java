package com.calnelor.tower.storage;

import com.calnelor.tower.file.service.FileServiceStandIn;
import com.calnelor.tower.storage.config.StorageConfig;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URL;

import javax.imageio.ImageIO;

import org.apache.commons.io.IOUtils;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

/**
 * The one Spring context on StorageConfig that the tests share (StorageConfig sets Unirest's
 * process-wide client once), pointed at the stand-in servers.
 */
final class StorageTestContext {

    static final String CLIENT_ID = "test-client";
    static final String SECRET = "test-secret";
    static final String OSS_APP = "oss-app";
    static final String MINIO_APP = "minio-app";

    static final FileServiceStandIn STAND_IN;
    static final AnnotationConfigApplicationContext CONTEXT;

    static {
        try {
            STAND_IN = FileServiceStandIn.start(CLIENT_ID, SECRET, MINIO_APP);
        } catch (IOException e) {
            // A static initializer cannot throw a checked exception, so the failure is wrapped;
            // the class then fails to load and every test that uses it errors.
            throw new UncheckedIOException(e);
        }
        System.setProperty("file.domain", STAND_IN.baseUrl() + "/api");
        System.setProperty("tower.gateway.domain", STAND_IN.baseUrl());
        System.setProperty("tower.gateway.clientId", CLIENT_ID);
        System.setProperty("tower.gateway.secret", SECRET);
        CONTEXT = new AnnotationConfigApplicationContext(StorageConfig.class);
    }

    private StorageTestContext() {
    }

    static byte[] png(int width, int height) throws IOException {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < width; x++) {
            for (int y = 0; y < height; y++) {
                // Red grows with x and green with y, so a resize or crop visibly changes pixels;
                // for a 4x2 image, pixel (2,1) is (2*255/4, 1*255/2, 90) = (127,127,90).
                image.setRGB(x, y, new Color(x * 255 / width, y * 255 / height, 90).getRGB());
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    static BufferedImage image(byte[] bytes) throws IOException {
        return ImageIO.read(new ByteArrayInputStream(bytes));
    }

    /** A stream whose every read fails. */
    static InputStream unreadable() {
        return new InputStream() {
            @Override
            public int read() throws IOException {
                throw new IOException("disk gone");
            }
        };
    }

    static byte[] read(String url) throws IOException {
        try (InputStream in = new URL(url).openStream()) {
            return IOUtils.toByteArray(in);
        }
    }
}
