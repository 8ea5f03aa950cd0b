/*
 * Checks FileDownloader.downloadFile against the test server. A served URL writes exactly the
 * bytes of stubs/logo.png into the target file and returns true. With the server stopped, it
 * returns false and leaves no file behind.
 */
package com.solvimex.android.e_pay;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

public class FileDownloaderTest extends EPayTestBase {

    @Test
    public void savesTheUrlsBodyIntoTheFile() throws Exception {
        File logo = File.createTempFile("logo", ".png");
        assertTrue(FileDownloader.downloadFile(server.baseUrl() + "logo.png", logo));
        assertArrayEquals(Files.readAllBytes(new File("stubs/logo.png").toPath()), Files.readAllBytes(logo.toPath()));
    }

    @Test
    public void reportsAFailedDownload() throws Exception {
        // The target lies in a fresh, empty directory, so its absence afterwards shows that no
        // partial file was left.
        File missing = new File(Files.createTempDirectory("download").toFile(), "logo.png");
        server.stop();
        assertFalse(FileDownloader.downloadFile(server.baseUrl() + "logo.png", missing));
        assertFalse(missing.exists());
    }
}
