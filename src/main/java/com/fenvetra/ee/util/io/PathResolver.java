package com.fenvetra.ee.util.io;

import java.io.File;
import java.io.IOException;

public class PathResolver {

    private PathResolver() {
    }

    /**
     * Resolves path against baseDir when it is relative and returns its canonical form.
     * Throws IOException when the path is null or does not exist on disk.
     */
    public static String getResolvedAndValidatedPathOnDisk(String baseDir, String path) throws IOException {
        if (path == null) {
            throw new IOException("No path given");
        }
        File file = new File(path);
        if (!file.isAbsolute() && baseDir != null) {
            file = new File(baseDir, path);
        }
        if (!file.exists()) {
            throw new IOException("Path does not exist: " + file.getPath());
        }
        return file.getCanonicalPath();
    }
}
