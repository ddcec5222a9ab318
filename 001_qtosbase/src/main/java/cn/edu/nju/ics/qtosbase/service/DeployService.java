/*
 * Declares deployment operations identified by a name: transport content read from a stream, then
 * install or uninstall.
 */
package cn.edu.nju.ics.qtosbase.service;

import java.io.IOException;
import java.io.InputStream;

import org.springframework.lang.NonNull;

public interface DeployService {
    void transport(@NonNull String name, @NonNull InputStream inputStream) throws IOException;
    /**
     * InterruptedException is declared because implementations may block while waiting.
     */
    void install(@NonNull String name) throws IOException, InterruptedException;
    void uninstall(@NonNull String name) throws IOException, InterruptedException;
}
