// Stand-in for the engine's Cocos2dxHelper: the zip check the downloader uses.
package org.cocos2dx.lib;

import java.io.InputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class Cocos2dxHelper {
    /** True when the file opens as a zip and every entry reads to its end with a matching CRC. */
    public static boolean isZipCorrect(String path) {
        try (ZipFile zip = new ZipFile(path)) {
            byte[] buffer = new byte[8192];
            Enumeration<? extends ZipEntry> entries = zip.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                try (InputStream in = zip.getInputStream(entry)) {
                    while (in.read(buffer) != -1) {
                        // ZipFile's stream checks the CRC at the end of each entry
                    }
                }
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
