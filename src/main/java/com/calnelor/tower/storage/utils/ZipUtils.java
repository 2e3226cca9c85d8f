/*
 * Packs files and folders into a ZipOutputStream from the Ant zip classes and extracts an archive
 * into a folder. compress walks a folder depth first, building each entry name from the baseDir
 * handed down, and decompress recreates those relative paths under destDir, making folders as
 * needed.
 */
package com.calnelor.tower.storage.utils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Enumeration;

import org.apache.tools.zip.ZipEntry;
import org.apache.tools.zip.ZipFile;
import org.apache.tools.zip.ZipOutputStream;

/**
 * Zips files and folders, and unzips archives whose entry names are in GBK, as
 * DocumentFactory.filesZip writes them.
 */
public class ZipUtils {

    /**
     * Adds the file under baseDir, or the folder and, recursively, all it holds.
     */
    public static void compress(File file, ZipOutputStream out, String baseDir) throws IOException {
        if (file.isDirectory()) {
            // Folder entries end in "/": compressing "folder" with baseDir "" gives "folder/",
            // then "folder/b.txt" and "folder/inner/a.txt".
            String dir = baseDir + file.getName() + "/";
            out.putNextEntry(new ZipEntry(dir));
            // A folder entry carries no data, so it is closed before its children are added.
            out.closeEntry();
            for (File child : file.listFiles()) {
                compress(child, out, dir);
            }
        } else {
            out.putNextEntry(new ZipEntry(baseDir + file.getName()));
            Files.copy(file.toPath(), out);
            out.closeEntry();
        }
    }

    public static void decompress(String zipFile, String destDir) throws IOException {
        // Entry names are decoded as GBK, so names written in another encoding can come out as
        // different file names.
        try (ZipFile zip = new ZipFile(zipFile, "GBK")) {
            Enumeration<ZipEntry> entries = zip.getEntries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                File target = new File(destDir, entry.getName());
                if (entry.isDirectory()) {
                    target.mkdirs();
                    continue;
                }
                // A file entry may come without an entry for its folder, so its parent folders are
                // made first.
                target.getParentFile().mkdirs();
                try (InputStream in = zip.getInputStream(entry)) {
                    // An existing file at the target is replaced instead of raising.
                    Files.copy(in, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }
}
