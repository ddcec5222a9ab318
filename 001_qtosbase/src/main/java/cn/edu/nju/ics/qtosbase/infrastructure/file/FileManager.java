/*
 * Declares the file operations the program relies on: creating a directory path and unpacking a
 * tar stream into a destination.
 */
package cn.edu.nju.ics.qtosbase.infrastructure.file;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;

import org.springframework.lang.NonNull;

public interface FileManager {
    void createDirectoryRecursively(@NonNull Path path) throws IOException;

    void extractTarAndTransport(@NonNull InputStream inputStream, @NonNull Path destination) throws IOException;
}
