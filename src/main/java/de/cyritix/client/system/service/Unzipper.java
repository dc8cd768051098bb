/*
 * Copies each entry of a zip archive to the path its name gives under the destination folder,
 * creating folders as needed and streaming file contents in 8 KB chunks.
 */
package de.cyritix.client.system.service;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

/**
 * Extracts zip archives
 */
public class Unzipper {

    /**
     * Extract every entry of an archive, subfolders included
     *
     * @param zip Archive
     * @param folder Destination folder, created if missing
     */
    public static void unzip(File zip, File folder) throws ZipException, IOException {
        try (ZipFile zipFile = new ZipFile(zip)) {
            Enumeration<? extends ZipEntry> entries = zipFile.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                File target = new File(folder, entry.getName());
                if (entry.isDirectory()) {
                    target.mkdirs();
                    continue;
                }
                // A file entry may come without any directory entry before it, so its parent
                // folder is made here, not only for directory entries.
                target.getParentFile().mkdirs();
                try (InputStream in = zipFile.getInputStream(entry); OutputStream out = new FileOutputStream(target)) {
                    byte[] buffer = new byte[8192];
                    // read returns -1 at the end of the entry, which ends the loop; each pass
                    // writes only the bytes just read.
                    for (int read; (read = in.read(buffer)) > 0; ) {
                        out.write(buffer, 0, read);
                    }
                }
            }
        }
    }
}
