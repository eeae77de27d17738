package com.lordavia.common.io.file;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;

public class FileUtil {

    /**
     * Null when the file can't be opened for writing.
     */
    public static BufferedOutputStream openBufferedOutput(String path) {
        try {
            return new BufferedOutputStream(new FileOutputStream(path));
        } catch (FileNotFoundException e) {
            return null;
        }
    }

    /**
     * Moves a file over the destination, replacing it.
     */
    public static boolean moveFile(String from, String to) {
        File dest = new File(to);
        dest.delete();
        return new File(from).renameTo(dest);
    }
}
