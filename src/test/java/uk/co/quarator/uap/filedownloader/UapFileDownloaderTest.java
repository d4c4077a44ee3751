/*
 * Tests FileDownloader through the real bridge against a local HTTP server. Every path answers 200
 * with "contents of" plus the path, except /missing, which answers 404. A saved file's content
 * therefore shows which URL was fetched.
 */
package uk.co.quarator.uap.filedownloader;

import static org.junit.Assert.*;

import com.getcapacitor.Bridge;
import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import uk.co.quarator.cbeebiesgetcreative.TestApp;

@RunWith(RobolectricTestRunner.class)
public class UapFileDownloaderTest {
    private HttpServer server;
    private String base;
    private Bridge bridge;

    @Before
    public void serveFiles() throws Exception {
        // Port 0 lets the system pick a free port; base is built from the port actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = ("contents of " + exchange.getRequestURI().getPath()).getBytes(StandardCharsets.UTF_8);
            boolean found = !exchange.getRequestURI().getPath().equals("/missing");
            // The 404 still carries a body, so the rejection must come from the status code.
            exchange.sendResponseHeaders(found ? 200 : 404, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        bridge = TestApp.start().get().getBridge();
    }

    @After
    public void stopServing() {
        // stop(0) closes at once without waiting for open exchanges.
        server.stop(0);
    }

    private JSONObject download(String options) throws Exception {
        return TestApp.call(bridge, "FileDownloader", "download", options);
    }

    @Test
    public void savesEachFileUnderItsName() throws Exception {
        for (String name : new String[] {"song.mp3", "picture.png"}) {
            JSONObject answer = download("{\"url\":\"" + base + "/files/" + name + "\",\"fileName\":\"" + name + "\"}");
            Path saved = Path.of(answer.getJSONObject("data").getString("path"));
            // The saved path ends with the given fileName, and the file's text names the path
            // requested.
            assertEquals(name, saved.getFileName().toString());
            assertEquals("contents of /files/" + name, Files.readString(saved));
        }
    }

    @Test
    public void rejectsMissingOptionsAndFailedDownloads() throws Exception {
        // A missing url, then a missing fileName: each answers success false.
        assertFalse(download("{\"fileName\":\"a.txt\"}").getBoolean("success"));
        assertFalse(download("{\"url\":\"" + base + "/a.txt\"}").getBoolean("success"));
        JSONObject answer = download("{\"url\":\"" + base + "/missing\",\"fileName\":\"missing.txt\"}");
        assertFalse(answer.getBoolean("success"));
        // The HTTP code appears in the message, and the whole answer is the failure message.
        assertTrue(answer.toString(), answer.getJSONObject("error").getString("message").contains("404"));
        // A rejected answer carries no data field.
        assertFalse(answer.has("data"));
    }
}
