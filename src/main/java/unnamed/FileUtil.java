/*
 * Static helpers with no shared state. zip streams each listed file into one archive, getFileSize
 * scales a byte count in steps of 1024, and getMimeType looks up the extension in the platform's
 * MIME map.
 */
package unnamed;

import android.webkit.MimeTypeMap;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * File helpers of the diagnosis report: packing the app's logs into one zip, the size of a file as
 * read by people, and the MIME type a file is sent with.
 */
public final class FileUtil {

    private FileUtil() {
    }

    /**
     * Packs the files into a zip at zipPath, each under its own name. Null entries and missing
     * files are left out; failures are logged and leave what was written.
     */
    public static void zip(String[] paths, String zipPath) {
        if (zipPath == null) {
            return;
        }
        // One buffer is reused for every file, and each file is copied in chunks of up to 8192
        // bytes.
        byte[] buffer = new byte[8192];
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zipPath))) {
            for (String path : paths) {
                if (path == null) continue;
                File file = new File(path);
                if (!file.isFile()) continue;
                // Entries are named by file name alone. Two paths ending in the same name make
                // putNextEntry throw, which ends the zip; the error is logged.
                out.putNextEntry(new ZipEntry(file.getName()));
                try (InputStream in = new BufferedInputStream(new FileInputStream(file))) {
                    int read;
                    while ((read = in.read(buffer)) != -1) {
                        out.write(buffer, 0, read);
                    }
                }
                out.closeEntry();
            }
        } catch (IOException e) {
            Logger.error(e, "zip %s failed", zipPath);
        }
    }

    /**
     * 512 gives "512 B", 1536 "1.5 KB", 3145728 "3.0 MB".
     */
    public static String getFileSize(long bytes) {
        if (bytes < 1024) {
            return bytes + " B";
        }
        String[] units = {"KB", "MB", "GB", "TB"};
        double size = bytes;
        int unit = -1;
        do {
            size /= 1024;
            unit++;
        } while (size >= 1024 && unit < units.length - 1);
        return String.format(Locale.US, "%.1f %s", size, units[unit]);
    }

    /**
     * The type the file's extension stands for, or "application/octet-stream".
     */
    public static String getMimeType(File file) {
        // A null file is treated as a name without a dot, which skips the lookup and yields the
        // default type.
        String name = file == null ? "" : file.getName();
        int dot = name.lastIndexOf('.');
        String type = dot < 0 ? null
                : MimeTypeMap.getSingleton().getMimeTypeFromExtension(name.substring(dot + 1).toLowerCase(Locale.US));
        return type != null ? type : "application/octet-stream";
    }
}
