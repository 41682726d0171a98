/*
 * Checks that drawing through a job's graphics reaches the PDF as expected: each test draws on a
 * fresh full-page graphics from a job opened by PrintJobTest.open in a temporary directory, then
 * page() ends the job, loads the written PDF with PDFBox and renders its last page for pixel
 * sampling. At 72 dpi one pixel is one point of the 595 by 842 page, so drawing coordinates are
 * read back directly as pixel coordinates. The text test looks at the document's font resources
 * and extracted text instead of pixels.
 */
package calveNix;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Path;
import java.text.AttributedString;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import javax.imageio.ImageIO;
import org.apache.pdfbox.Loader;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDResources;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/* Draws through a job's graphics and looks at its last page rendered at 72 dpi. */
class PrintGraphicsTest {

    /**
     * Plain 24-bit RGB values; assertPixels masks both these and the sampled pixel the same way
     * before comparing.
     */
    static final int WHITE = 0xFFFFFF, BLACK = 0, RED = 0xFF0000, BLUE = 0x0000FF;

    @TempDir
    Path dir;

    PrintJob job;
    PrintGraphics g;

    @BeforeEach
    void open() {
        job = PrintJobTest.open(dir.resolve("page"));
        g = job.getGraphics(new Rectangle(0, 0, 595, 842));
    }

    /**
     * The job's output is read from the title path with ".pdf" appended, the same name
     * PrintJobTest.pages reads.
     */
    PDDocument load() throws Exception {
        return Loader.loadPDF(new File(dir.resolve("page") + ".pdf"));
    }

    BufferedImage page() throws Exception {
        // Ending the job here writes the file, so page() must come after all drawing in a test.
        job.end();
        try (PDDocument vDoc = load()) {
            // The last page is taken so that a test which breaks the page sees what was drawn
            // after the break.
            return new PDFRenderer(vDoc).renderImageWithDPI(vDoc.getNumberOfPages() - 1, 72);
        }
    }

    /* Compares the high bits of each channel only, so that edges smoothed a little still match. */
    static void assertPixels(BufferedImage pPage, int pColor, int... pXY) {
        // Arguments come as x,y pairs. The mask keeps the top two bits per channel and drops
        // alpha, so a smoothed 0xF0F0F0 still reads as white (C0C0C0).
        for (int i = 0; i < pXY.length; i += 2)
            assertEquals(Integer.toHexString(pColor & 0xC0C0C0),
                Integer.toHexString(pPage.getRGB(pXY[i], pXY[i + 1]) & 0xC0C0C0), "at " + pXY[i] + "," + pXY[i + 1]);
    }

    @Test
    void shapesInColour() throws Exception {
        g.setColor(Color.red);
        g.fillRect(10, 10, 40, 40);
        // Only the outline is drawn: 60,30 and 100,30 lie on its edges, while its inside at 80,30
        // stays white.
        g.drawRect(60, 10, 40, 40);
        // The checks expect a one-pixel line: 130,10 red and 130,11 white.
        g.drawLine(110, 10, 150, 10);
        g.setColor(Color.blue);
        g.fillOval(10, 60, 40, 20);
        g.fillRoundRect(60, 60, 40, 40, 20, 20);
        g.drawOval(110, 60, 40, 40);
        // Angles start at three o'clock and run counterclockwise, so this is the upper right
        // quarter around 180,80: 190,70 is inside, 170,70 and 190,90 are not.
        g.fillArc(160, 60, 40, 40, 0, 90);
        // A five-pointed star; its central pentagon at 30,135 is expected white, as AWT fills
        // polygons by the even-odd rule.
        g.fillPolygon(new int[] {30, 42, 10, 50, 18}, new int[] {110, 150, 125, 125, 150}, 5);
        BufferedImage vPage = page();

        assertPixels(vPage, RED, 30, 30, 60, 30, 100, 30, 80, 10, 130, 10);
        assertPixels(vPage, WHITE, 80, 30, 130, 11, 9, 30, 51, 30);
        assertPixels(vPage, BLUE, 30, 70, 61, 80, 80, 80, 110, 80, 190, 70, 30, 120, 20, 127, 40, 127);
        assertPixels(vPage, WHITE, 11, 61, 61, 61, 130, 80, 170, 70, 190, 90, 30, 135, 30, 149);
    }

    @Test
    void xorModeTogglesAndCopiesKeepIt() throws Exception {
        g.setColor(Color.black);
        g.fillRect(10, 10, 40, 40);
        // Painting black in XOR mode against white flips white to black and black to white.
        g.setXORMode(Color.white);
        g.fillRect(60, 10, 40, 40);
        // The second identical fill flips the square back, so 80,20 reads white.
        g.fillRect(60, 10, 40, 40);
        Graphics vCopy = g.create();
        // The copy overlaps both squares: 40,40 turns white and 60,60 black, which shows the copy
        // kept XOR mode.
        vCopy.fillRect(30, 30, 40, 40);
        BufferedImage vPage = page();

        assertPixels(vPage, WHITE, 80, 20, 40, 40);
        assertPixels(vPage, BLACK, 20, 20, 60, 60);
    }

    @Test
    void clipsKeepApartAndSetClipClips() throws Exception {
        // A second graphics on the same job, whose clip must stay separate from g's.
        PrintGraphics vOther = job.getGraphics(new Rectangle(0, 0, 595, 842));
        g.clipRect(10, 10, 20, 20);
        vOther.setClip(new Rectangle(100, 10, 20, 20));
        g.fillRect(0, 0, 200, 50);
        vOther.fillRect(0, 0, 200, 50);
        // Lies outside g's clip 10..30, so 20,70 stays white.
        g.fillRect(0, 60, 200, 50);
        // Intersects with 10..30 to an empty clip, so the full-page fill paints nothing and
        // 205,205 stays white.
        g.clipRect(200, 200, 10, 10);
        g.fillRect(0, 0, 595, 842);
        BufferedImage vPage = page();

        assertEquals(new Rectangle(100, 10, 20, 20), vOther.getClip());
        assertEquals(vOther.getClip(), vOther.getClipBounds());
        assertPixels(vPage, BLACK, 20, 20, 110, 20);
        assertPixels(vPage, WHITE, 40, 20, 5, 20, 90, 20, 130, 20, 20, 70, 205, 205);
    }

    @Test
    void translateAndClipMoveDrawingAndCarryOverPageBreak() throws Exception {
        g.setColor(Color.red);
        // The clip is given in translated coordinates, covering 100..120 by 200..220 on the page.
        g.translate(100, 200);
        g.clipRect(0, 0, 20, 20);
        assertTrue(job.pageBreak());
        // The fill reaches 90..130 across, but the clip kept after the break leaves only 100..120
        // red.
        g.fillRect(-10, -10, 40, 40);
        BufferedImage vPage = page();

        assertPixels(vPage, RED, 110, 210);
        assertPixels(vPage, WHITE, 95, 210, 10, 10, 125, 210);
    }

    @Test
    void clipPathClipsToItsOutline() throws Exception {
        // Without a path begun there is nothing to clip to.
        assertFalse(g.selectClipPath());
        assertTrue(g.beginPath());
        // Going by the checks, the oval becomes the clip outline: a circle of radius 50 around
        // 60,60, so 15,15 lies in its box yet outside the circle.
        g.fillOval(10, 10, 100, 100);
        assertTrue(g.selectClipPath());
        g.fillRect(0, 0, 200, 200);
        BufferedImage vPage = page();

        assertPixels(vPage, BLACK, 60, 60);
        assertPixels(vPage, WHITE, 15, 15, 150, 60);
    }

    @Test
    void polylineStaysOpenAndNegativeArcRunsClockwise() throws Exception {
        // A closing segment from 90,10 back to 10,10 would pass 50,10, which must stay white.
        g.drawPolyline(new int[] {10, 50, 90}, new int[] {10, 50, 10}, 3);
        // A negative extent turns clockwise from three o'clock: the lower right quarter around
        // 120,120, so only 130,130 is black.
        g.fillArc(100, 100, 40, 40, 0, -90);
        BufferedImage vPage = page();

        assertPixels(vPage, WHITE, 50, 10, 130, 110, 110, 130);
        assertPixels(vPage, BLACK, 130, 130);
    }

    @Test
    void textPrintsInItsFaceAndStretches() throws Exception {
        Font vFont = new Font("Serif", Font.PLAIN, 20);
        Set<String> vFaces = new TreeSet<>();
        int vRight = 0;

        // Drawn before any setFont, so the job's default face prints it (DejaVuSans in the
        // expected set).
        g.drawString("plain", 10, 20);
        g.setFont(new Font("Serif", Font.PLAIN, 12));
        g.drawString("serif", 10, 40);
        g.setFont(new Font("SansSerif", Font.BOLD, 12));
        g.drawString("bold", 10, 60);
        g.setFont(new Font("Monospaced", Font.ITALIC, 12));
        g.drawString(new AttributedString("mono").getIterator(), 10, 80);
        // Going by the checks, vFont then prints as bold Serif with "WW" stretched to about 200
        // points, starting at x 10.
        g.setFontExt(vFont, "Serif", Font.BOLD, 20, "WW", 200);
        g.setFont(vFont);
        g.drawString("WW", 10, 120);
        BufferedImage vPage = page();

        for (int x = 0; x < 595; x++)
            if ((vPage.getRGB(x, 110) & 0xFF) < 128)
                vRight = x;
        assertTrue(vRight > 190 && vRight < 212, "stretched to " + vRight);
        try (PDDocument vDoc = load()) {
            PDResources vResources = vDoc.getPage(0).getResources();
            for (COSName vName : vResources.getFontNames())
                vFaces.add(vResources.getFont(vName).getName().replaceAll(".*\\+", ""));
            assertEquals(List.of("plain", "serif", "bold", "mono", "WW"), new PDFTextStripper().getText(vDoc).lines().toList());
        }
        assertEquals(Set.of("DejaVuSans", "DejaVuSerif", "DejaVuSans-Bold", "DejaVuSansMono-Oblique", "DejaVuSerif-Bold"), vFaces);
    }

    @Test
    void imagesDrawScaledOverBackgroundAndInPart() throws Exception {
        BufferedImage vImage = new BufferedImage(20, 20, BufferedImage.TYPE_INT_ARGB);
        File vFile = dir.resolve("half.png").toFile();
        // Left half opaque red; the right half keeps the ARGB default of zero, fully transparent.
        for (int y = 0; y < 20; y++)
            for (int x = 0; x < 10; x++)
                vImage.setRGB(x, y, 0xFFFF0000);
        ImageIO.write(vImage, "png", vFile);
        Image vHalf = Toolkit.getDefaultToolkit().getImage(vFile.getPath());

        g.setColor(Color.black);
        assertTrue(g.drawImage(vHalf, 10, 10, null));
        // Scaled to 40 by 40 over blue: the red half covers 50..69 and the transparent half shows
        // blue at 70..89.
        g.drawImage(vHalf, 50, 10, 40, 40, Color.blue, null);
        // Copies only the red source half, 0..10 by 0..20, into 110..130 by 10..30; 130,20 just
        // past it is white.
        g.drawImage(vHalf, 110, 10, 130, 30, 0, 0, 10, 20, null);
        g.drawImage(vHalf, 150, 10, 4, 4, null);
        // Drawing an image from a file that does not exist must leave g usable: the black fill
        // that follows must still show at 205,15.
        g.drawImage(Toolkit.getDefaultToolkit().getImage(dir.resolve("missing.png").toString()), 160, 10, null);
        g.fillRect(200, 10, 10, 10);
        BufferedImage vPage = page();

        assertPixels(vPage, RED, 10, 10, 19, 29, 50, 10, 69, 49, 110, 10, 129, 29);
        assertPixels(vPage, WHITE, 20, 20, 9, 20, 10, 30, 90, 30, 130, 20);
        assertPixels(vPage, BLUE, 70, 10, 89, 49);
        assertPixels(vPage, BLACK, 205, 15);
    }
}
