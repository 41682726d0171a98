/*
 * Drives PrintJob alone: opens jobs for a 595 by 842 page at 72 units per inch, breaks and ends
 * them, and counts the pages of the PDF written beside each title path. open and pages are shared
 * with PrintGraphicsTest.
 */
package calveNix;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Dimension;
import java.awt.Rectangle;
import java.io.File;
import java.nio.file.Path;
import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/*
 * Touches PrintJob alone, so it also shows that PrintJob loads the native library itself, and in an
 * ordinary runtime, where no browser sets browser.version.
 */
class PrintJobTest {

    static {
        // Runs when the class initializes, before any of its tests opens a job.
        System.clearProperty("browser.version");
    }

    @TempDir
    Path dir;

    static PrintJob open(Path pTitle) {
        return PrintJob.getPrintJob(pTitle.toString(), null, new Rectangle(0, 0, 595, 842), 1, 1);
    }

    static int pages(Path pTitle) throws Exception {
        try (PDDocument vDoc = Loader.loadPDF(new File(pTitle + ".pdf"))) {
            for (PDPage vPage : vDoc.getPages()) {
                // Media box sizes are floats, so each is compared within half a point.
                assertEquals(595, vPage.getMediaBox().getWidth(), 0.5);
                assertEquals(842, vPage.getMediaBox().getHeight(), 0.5);
            }
            return vDoc.getNumberOfPages();
        }
    }

    @Test
    void jobOpensBreaksPagesAndEnds() throws Exception {
        PrintJob vJob = open(dir.resolve("life"));

        assertEquals(new Dimension(595, 842), vJob.getPageDimension());
        assertEquals(72, vJob.getPageResolution());
        // One break on a fresh job yields two pages in the file.
        assertTrue(vJob.pageBreak());
        vJob.dispose();
        vJob.finalize();
        // After dispose the job no longer breaks pages.
        assertFalse(vJob.pageBreak());
        assertEquals(2, pages(dir.resolve("life")));
    }

    @Test
    void refusedJobIsNull() {
        // A title under a directory that does not exist, and a null title, both give no job.
        assertNull(open(dir.resolve("missing/job")));
        assertNull(PrintJob.getPrintJob(null, null, new Rectangle(0, 0, 595, 842), 1, 1));
    }

    @Test
    void secondEndLeavesTheNextJobAlone() throws Exception {
        PrintJob vFirst = open(dir.resolve("first"));
        vFirst.end();
        PrintJob vNext = open(dir.resolve("next"));

        // Ending the first job a second time must not end vNext, which still breaks to two pages.
        vFirst.end();
        assertTrue(vNext.pageBreak());
        vNext.end();
        assertEquals(2, pages(dir.resolve("next")));
    }
}
