/*
 * Exercises DocumentFactory from the shared CONTEXT: image quality, resize, scale and watermark,
 * zipping, stream encryption, PDF-to-image and PDF quality. Inputs are built in a JUnit temporary
 * folder, PNGs from StorageTestContext.png and small PDFs drawn with PDFBox, and results are read
 * back by URL through read or from an in-memory stream, then checked by pixel size, pixels, page
 * count or file tree. Most operations come in an uploading form and a stream-writing form, and
 * both are tested. The private-policy test changes the shared bean and resets its policy to null
 * in a finally block.
 */
package com.calnelor.tower.storage;

import static com.calnelor.tower.storage.StorageTestContext.CONTEXT;
import static com.calnelor.tower.storage.StorageTestContext.image;
import static com.calnelor.tower.storage.StorageTestContext.png;
import static com.calnelor.tower.storage.StorageTestContext.read;
import static com.calnelor.tower.storage.StorageTestContext.unreadable;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calnelor.tower.file.client.model.Policy;
import com.calnelor.tower.file.client.model.RecordEntity;
import com.calnelor.tower.storage.service.FileService;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import net.coobird.thumbnailator.geometry.Positions;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.graphics.image.LosslessFactory;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DocumentFactoryTest {

    /**
     * The bean comes from one static context that StorageFactoryTest also uses, so state set on
     * it, such as its policy, carries over to later tests.
     */
    private final DocumentFactory documentFactory = CONTEXT.getBean(DocumentFactory.class);

    /**
     * JUnit gives each test a fresh folder and removes it afterwards, so file names never clash
     * between tests.
     */
    @TempDir
    File dir;

    private File pngFile(String name, int width, int height) throws IOException {
        File file = new File(dir, name);
        Files.write(file.toPath(), png(width, height));
        return file;
    }

    /** A PDF of small pages, each showing an image. */
    private File pdf(String name, int pages) throws IOException {
        File file = new File(dir, name);
        try (PDDocument document = new PDDocument()) {
            for (int i = 0; i < pages; i++) {
                // 72 by 48 points is one inch by two thirds of an inch, which matches the 300 by
                // 200 pixel page images asserted below at 300 dots per inch.
                PDPage page = new PDPage(new PDRectangle(72, 48));
                document.addPage(page);
                try (PDPageContentStream content = new PDPageContentStream(document, page)) {
                    // A 50 by 40 image at offset 10,10 gives each page visible content.
                    content.drawImage(LosslessFactory.createFromImage(document, image(png(50, 40))), 10, 10);
                }
            }
            document.save(file);
        }
        return file;
    }

    private File notAPdf() throws IOException {
        File file = new File(dir, "not.pdf");
        // Plain text that PDFBox cannot parse, so every PDF operation on it should raise.
        Files.write(file.toPath(), "not a pdf".getBytes(StandardCharsets.UTF_8));
        return file;
    }

    /** No file descriptor of this process is open on the file (Linux's /proc/self/fd). */
    private static void assertNotOpen(File file) throws IOException {
        // Each entry is a symbolic link to whatever that descriptor has open, so a link starting
        // with the file's path means the process still holds the file; this works only on Linux.
        try (Stream<Path> fds = Files.list(Paths.get("/proc/self/fd"))) {
            for (Path fd : fds.collect(Collectors.toList())) {
                try {
                    assertFalse(Files.readSymbolicLink(fd).toString().startsWith(file.getPath()), file + " is held open");
                } catch (IOException closedMeanwhile) {
                    // the listing's own descriptor, gone by now
                }
            }
        }
    }

    /** The job's temporary file, written under the root, is deleted. */
    private static void assertGone(String temporary) {
        // A path starting with "/" resolves against the top of the file system, whatever the
        // working directory.
        assertFalse(new File("/" + temporary).exists(), temporary);
    }

    private static int pages(byte[] pdf) throws IOException {
        // The PDF is parsed from memory, and try-with-resources closes it even when counting
        // raises.
        try (PDDocument document = PDDocument.load(pdf)) {
            return document.getNumberOfPages();
        }
    }

    private static void assertSize(int width, int height, BufferedImage image) {
        assertEquals(width, image.getWidth());
        assertEquals(height, image.getHeight());
    }

    /** The mark changed the marked image somewhere, and left its top left corner as it was. */
    private static void assertMarked(BufferedImage source, BufferedImage marked) {
        // Pixel (0,0) lies away from a centred mark, so it must come through unchanged.
        assertEquals(source.getRGB(0, 0), marked.getRGB(0, 0));
        boolean changed = false;
        // Scanning stops at the first differing pixel, so one full pass is the most it costs.
        for (int x = 0; x < source.getWidth() && !changed; x++) {
            for (int y = 0; y < source.getHeight() && !changed; y++) {
                changed = source.getRGB(x, y) != marked.getRGB(x, y);
            }
        }
        assertTrue(changed);
    }

    @Test
    void imageQualityUploadsOrWritesTheImage() throws IOException {
        File source = pngFile("quality.png", 60, 40);

        // The 60 by 40 source keeps its size when only quality is lowered, in both the uploaded
        // and the streamed form.
        assertSize(60, 40, image(read(documentFactory.imageQuality(source, 0.5f))));
        // The temporary name is the source's base name, the operation and its argument: "quality"
        // + "_quality_0.5" + ".png".
        assertGone("quality_quality_0.5.png");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        documentFactory.imageQuality(source, 0.5f, out);
        assertSize(60, 40, image(out.toByteArray()));
    }

    @Test
    void imageResizeGivesTheAskedSize() throws IOException {
        File source = pngFile("resize.png", 200, 100);

        // 200 by 100 asked as 80 by 40 keeps the 2:1 ratio, so 80 by 40 is expected whether or not
        // resizing keeps proportions.
        assertSize(80, 40, image(read(documentFactory.imageResize(source, 80, 40))));
        // Here the name carries width and height, "resize_80_40.png", with no operation word.
        assertGone("resize_80_40.png");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        documentFactory.imageResize(source, 80, 40, out);
        assertSize(80, 40, image(out.toByteArray()));
    }

    @Test
    void imageScaleScalesTheImage() throws IOException {
        File source = pngFile("scale.png", 200, 100);

        // A factor of 0.5 halves both sides, 200 by 100 to 100 by 50, and 2.0 below doubles them
        // to 400 by 200.
        assertSize(100, 50, image(read(documentFactory.imageScale(source, 0.5))));
        assertGone("scale_scale_0.5.png");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        documentFactory.imageScale(source, 2.0, out);
        assertSize(400, 200, image(out.toByteArray()));
    }

    @Test
    void imageWatermarkMarksWithAnImageATextOrATurnedLogoText() throws IOException {
        File source = pngFile("mark.png", 200, 100);
        // An unmarked image built the same way as the source file, to compare marked results
        // against.
        BufferedImage original = image(png(200, 100));
        BufferedImage red = new BufferedImage(20, 20, BufferedImage.TYPE_INT_RGB);
        Graphics graphics = red.getGraphics();
        graphics.setColor(Color.RED);
        graphics.fillRect(0, 0, 20, 20);

        // A solid red 20 by 20 square centred at full opacity covers pixel (100, 50), the middle
        // of the 200 by 100 image, so that pixel must be red.
        BufferedImage imageMarked = image(read(documentFactory.imageWatermark(source, Positions.CENTER, red, 1.0f)));
        assertEquals(red.getRGB(0, 0), imageMarked.getRGB(100, 50));
        assertMarked(original, imageMarked);
        assertGone("mark_mark_1.0.png");
        // For a text mark the temporary name carries the text, "mark_mark_MARK.png", instead of a
        // number.
        assertMarked(original, image(read(documentFactory.imageWatermark(source, "MARK", "png"))));
        assertGone("mark_mark_MARK.png");
        // The turned-text form takes a degree and a target path, here a relative one, and answers
        // something read can load.
        assertMarked(original, image(read(documentFactory.imageWatermark("LOGO", original, 45, "logo-text.png"))));
        RuntimeException e = assertThrows(RuntimeException.class,
                () -> documentFactory.imageWatermark("LOGO", original, 45, new File(dir, "no/such/dir.png").getPath()));
        assertTrue(e.getCause() instanceof FileNotFoundException, String.valueOf(e));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A null degree draws the text unturned, written straight to the caller's stream.
        documentFactory.imageWatermark("LOGO", original, null, out);
        assertMarked(original, image(out.toByteArray()));
    }

    /**
     * Maps each path relative to root to "/" for a folder or to the file's text, so two trees are
     * equal only when names, nesting and contents all match; TreeMap keeps a fixed order for a
     * readable failure.
     */
    private static Map<String, String> tree(Path root) throws IOException {
        try (Stream<Path> paths = Files.walk(root)) {
            Map<String, String> tree = new TreeMap<>();
            for (Path path : paths.collect(Collectors.toList())) {
                tree.put(root.relativize(path).toString(), Files.isDirectory(path) ? "/" : new String(Files.readAllBytes(path), StandardCharsets.UTF_8));
            }
            return tree;
        }
    }

    @Test
    void filesZipAndFileUnzipGiveBackTheTree() throws Exception {
        Path in = Files.createDirectories(dir.toPath().resolve("in"));
        // A Chinese file name checks that non-ASCII names survive the trip through the archive's
        // GBK entry names.
        Files.write(in.resolve("报告.txt"), "report".getBytes(StandardCharsets.UTF_8));
        Path folder = Files.createDirectories(in.resolve("folder/inner"));
        Files.write(folder.resolve("a.txt"), "a".getBytes(StandardCharsets.UTF_8));
        Files.write(in.resolve("folder/b.txt"), "b".getBytes(StandardCharsets.UTF_8));
        File zip = new File(dir, "all.zip");

        try (OutputStream out = Files.newOutputStream(zip.toPath())) {
            // One plain file and one folder at the top level, so the archive holds 报告.txt beside
            // folder/, folder/b.txt and folder/inner/a.txt.
            documentFactory.filesZip(out, in.resolve("报告.txt").toFile(), in.resolve("folder").toFile());
        }
        Path outDir = dir.toPath().resolve("out");
        // outDir is not created beforehand, so unzipping has to create it with every folder
        // inside.
        documentFactory.fileUnzip(zip.getPath(), outDir.toString());

        assertEquals(tree(in), tree(outDir));
    }

    @Test
    void decryptFileGivesBackWhatEncryptFileWasGivenUnderTheSameKeyOnly() throws Exception {
        byte[] plain = "some bytes to keep secret, longer than one block".getBytes(StandardCharsets.UTF_8);
        ByteArrayOutputStream encrypted = new ByteArrayOutputStream();
        documentFactory.encryptFile("key-one", new ByteArrayInputStream(plain), encrypted);
        // ISO-8859-1 maps every byte to one char, so this search shows the word "secret" from the
        // plaintext does not appear in the output.
        assertFalse(new String(encrypted.toByteArray(), StandardCharsets.ISO_8859_1).contains("secret"));

        ByteArrayOutputStream decrypted = new ByteArrayOutputStream();
        documentFactory.decryptFile("key-one", new ByteArrayInputStream(encrypted.toByteArray()), decrypted);
        assertArrayEquals(plain, decrypted.toByteArray());
        // Decrypting under a different key must raise instead of answering wrong bytes.
        assertThrows(GeneralSecurityException.class,
                () -> documentFactory.decryptFile("key-two", new ByteArrayInputStream(encrypted.toByteArray()), new ByteArrayOutputStream()));
        // A stream whose read fails must surface from encryptFile as a RuntimeException.
        assertThrows(RuntimeException.class, () -> documentFactory.encryptFile("key-one", unreadable(), new ByteArrayOutputStream()));
    }

    @Test
    void pdf2imageUploadsOnePngOrJpgAPage() throws IOException {
        File pdf = pdf("pages.pdf", 2);

        // One URL per page, in page order, each a 300 by 200 PNG.
        List<String> pngs = documentFactory.pdf2image(pdf);
        assertEquals(2, pngs.size());
        for (String url : pngs) {
            assertSize(300, 200, image(read(url)));
            assertTrue(url.endsWith(".png"), url);
        }
        List<String> jpgs = documentFactory.pdf2imageWith(pdf, "jpg");
        assertEquals(2, jpgs.size());
        // Page images are named after the PDF with "-img-" and a zero-based page index, so the
        // second page of pages.pdf is pages-img-1.jpg.
        assertTrue(jpgs.get(1).endsWith("pages-img-1.jpg"), jpgs.get(1));
        assertSize(300, 200, image(read(jpgs.get(1))));
        File notAPdf = notAPdf();
        assertThrows(RuntimeException.class, () -> documentFactory.pdf2image(notAPdf));
    }

    @Test
    void pdf2imageIntoATenantAnswersOneFileIdAPage() throws IOException {
        // Folder "/pdf", tenant 30, app "pdf-app", user 6 and a last argument of 7, which comes
        // back as each record's expiresDate; the answer is one record id per page.
        List<Long> ids = documentFactory.pdf2image(pdf("tenant.pdf", 3), "/pdf", 30L, "pdf-app", 6L, 7);

        List<RecordEntity> records = CONTEXT.getBean(FileService.class).fileLists(30L, null, null, null, ids, 1, 10).getResult();
        assertEquals(3, records.size());
        // The key is the policy segment, tenant, folder and page name, so the third page of
        // tenant.pdf is "public/30/pdf/tenant-img-2.png".
        assertEquals("public/30/pdf/tenant-img-2.png", records.get(2).getUrl());
        assertEquals("7", records.get(2).getExpiresDate());
        File notAPdf = notAPdf();
        assertThrows(RuntimeException.class, () -> documentFactory.pdf2image(notAPdf, "/pdf", 30L, "pdf-app", 6L, 7));
    }

    @Test
    void pdf2imageOnAPrivateDocumentFactoryAnswersPrivateUrls() throws IOException {
        // This changes the shared bean, so the finally block below has to put the policy back for
        // the other tests.
        documentFactory.setPolicy(Policy.PRIVATE_POLICY);
        try {
            List<String> urls = documentFactory.pdf2image(pdf("private.pdf", 1));

            assertEquals(1, urls.size());
            // A private URL is signed, so a query follows the key, and with no tenant given the
            // key uses tenant 0 and the folder "convert".
            assertTrue(urls.get(0).contains("/private/0/convert/private-img-0.png?"), urls.get(0));
            assertSize(300, 200, image(read(urls.get(0))));
        } finally {
            documentFactory.setPolicy(null);
        }
    }

    @Test
    void pdfQualityKeepsThePages() throws IOException {
        File pdf = pdf("quality.pdf", 2);

        // Lowering quality to 0.3 must keep both pages.
        assertEquals(2, pages(read(documentFactory.pdfQuality(pdf, 0.3f))));
        assertGone("quality_quality_0.3.pdf");
        // The source PDF must be closed once the job is done.
        assertNotOpen(pdf);
        File out = new File(dir, "lower.pdf");
        // This form writes straight to lower.pdf instead of uploading.
        documentFactory.pdfQuality(pdf, out, 0.3f, 0.5f, null);
        assertEquals(2, pages(Files.readAllBytes(out.toPath())));
        File notAPdf = notAPdf();
        assertThrows(RuntimeException.class, () -> documentFactory.pdfQuality(notAPdf, 0.3f));
        // Both forms must raise on a file that is not a PDF.
        assertThrows(RuntimeException.class, () -> documentFactory.pdfQuality(notAPdf, new File(dir, "none.pdf"), 0.3f, 0.5f, null));
    }
}
