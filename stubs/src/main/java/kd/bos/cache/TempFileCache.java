// Stand-in for the host platform's API: temporary files kept in memory.
package kd.bos.cache;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Temporary files: the bytes are kept in memory under a url. Files never expire.
 */
public class TempFileCache {

    private final Map<String, byte[]> files = new HashMap<>(16);
    private long nextId = 1;

    /**
     * Reads the stream to its end, keeps the bytes and returns their url, which ends with the
     * file name. The timeout is not used.
     */
    public synchronized String saveAsUrl(String fileName, InputStream in, int timeout) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        try {
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        String url = "tempfile/" + nextId++ + "/" + fileName;
        files.put(url, out.toByteArray());
        return url;
    }

    /**
     * A stream over the bytes kept under the url, or {@code null} when none are.
     */
    public synchronized InputStream getInputStream(String url) {
        byte[] content = files.get(url);
        return content == null ? null : new ByteArrayInputStream(content);
    }
}
