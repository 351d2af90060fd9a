// Stand-in for the platform's temp-file cache: saves the stream as a file under the temp folder and gives its file: URL.
package kd.bos.cache;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

public class TempFileCache {
    public String saveAsUrl(String name, InputStream in, int timeout) throws IOException {
        Path file = Files.createTempDirectory("tempfile").resolve(name);
        Files.copy(in, file, StandardCopyOption.REPLACE_EXISTING);
        return file.toUri().toString();
    }
}
