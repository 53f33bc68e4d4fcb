/*
 * Checks that the manual menu item downloads the manual over HTTP and passes it to the PDF viewer.
 * Before each test, a local server starts on the port of the manual_url string. It returns a tiny
 * PDF only at that URL's path and counts every request in asked. Setting missing turns every
 * answer into a 404. The tests trigger the menu, wait until the "PDFView" log tag has an entry,
 * and then judge the outcome by the throwable on the newest entry.
 */
package eu.albetec.viewsensor;

import static eu.albetec.viewsensor.Bench.*;
import static org.junit.Assert.*;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class ManualTest extends WithSensor {
    private HttpServer server;
    private final AtomicInteger asked = new AtomicInteger();
    private volatile boolean missing;

    /** A small server on this machine, at the address of the manual_url setting, with a small PDF. */
    @Before
    public void serve() throws Exception {
        URL url = new URL(RuntimeEnvironment.getApplication().getString(R.string.manual_url));
        // Binds localhost at the port taken from manual_url, so the app's own URL reaches this
        // server; backlog 0 asks for the system default.
        server = HttpServer.create(new InetSocketAddress("localhost", url.getPort()), 0);
        // A minimal PDF with a catalog and an empty page tree, encoded as ASCII so each character
        // is one byte and pdf.length is the exact body size.
        byte[] pdf = ("%PDF-1.4\n1 0 obj<</Type/Catalog/Pages 2 0 R>>endobj\n"
                + "2 0 obj<</Type/Pages/Kids[]/Count 0>>endobj\ntrailer<</Root 1 0 R>>\n%%EOF\n")
                .getBytes(StandardCharsets.US_ASCII);
        server.createContext("/", exchange -> {
            asked.incrementAndGet();
            // A request counts as found only when missing is false and its path equals the manual
            // URL's path; any other path gets a 404.
            boolean found = !missing && exchange.getRequestURI().getPath().equals(url.getPath());
            // A length of -1 tells HttpServer there is no body, which the 404 branch relies on.
            exchange.sendResponseHeaders(found ? 200 : 404, found ? pdf.length : -1);
            if (found) exchange.getResponseBody().write(pdf);
            exchange.close();
        });
        server.start();
    }

    @After
    public void stop() {
        // Stopping with no delay frees the port for the next test's serve.
        server.stop(0);
    }

    private static Throwable pdfError() {
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("PDFView");
        // Returns null when nothing was logged under the tag; otherwise the throwable of the
        // newest entry, which may itself be null.
        return logs.isEmpty() ? null : logs.get(logs.size() - 1).throwable;
    }

    @Test
    public void theMenuOpensTheManualAndHandsTheDownloadToTheViewer() throws Exception {
        open(1).myToolbar.getMenu().performIdentifierAction(R.id.m_manual, 0);
        started(manual_view.class);
        waitFor(() -> pdfError() != null);
        // Exactly one request means the manual was fetched once, not retried.
        assertEquals(1, asked.get());
        // The whole document reached the renderer, which has no native library here.
        assertTrue(pdfError() instanceof UnsatisfiedLinkError);
    }

    @Test
    public void aMissingManualHandsOnNothingWithoutACrash() throws Exception {
        missing = true;
        open(1).myToolbar.getMenu().performIdentifierAction(R.id.m_manual, 0);
        manual_view manual = started(manual_view.class);
        waitFor(() -> pdfError() != null);
        assertEquals(1, asked.get());
        // A 404 leads to a logged error of another kind, and the screen stays open.
        assertFalse(pdfError() instanceof UnsatisfiedLinkError);
        assertFalse(manual.isFinishing());
    }
}
