package com.fenvetra.ee.util.io;

import java.io.File;
import java.io.IOException;

public class PathResolver {

    private PathResolver() {
    }

    /**
     * The canonical form of path, resolved against baseDir when relative; IOException when it does not exist.
     */
    public static String getResolvedAndValidatedPathOnDisk(String baseDir, String path) throws IOException {
        if (path == null) {
            throw new IOException("No path given");
        }
        File file = new File(path).isAbsolute() ? new File(path) : new File(baseDir, path);
        if (!file.exists()) {
            throw new IOException("Path does not exist: " + file.getPath());
        }
        return file.getCanonicalPath();
    }
}
