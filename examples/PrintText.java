/*
 * Prints a text file as an applet in the browser did with calveNix: one print job, the file's lines
 * in a monospaced font down the pages, and an image at the top of the first page when one is given.
 * It plays the browser's part too, setting browser.version as the browser did.
 *
 * After the build:
 *   java -cp target/classes -Djava.library.path=target examples/PrintText.java TITLE FILE [IMAGE]
 */

import calveNix.PrintJob;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.nio.file.Files;
import java.nio.file.Path;

public class PrintText {

    static final int MARGIN = 36, LINE = 12;

    public static void main(String[] args) throws Exception {
        if (args.length < 2) {
            System.err.println("usage: PrintText TITLE FILE [IMAGE]");
            System.exit(2);
        }
        System.setProperty("browser.version", "4.08");
        PrintJob job = PrintJob.getPrintJob(args[0], null, new Rectangle(0, 0, 595, 842), 1, 1);
        if (job == null) {
            System.err.println("The print job " + args[0] + " was refused.");
            System.exit(1);
        }
        Dimension page = job.getPageDimension();
        Graphics g = job.getGraphics(new Rectangle(page));
        int y = MARGIN;

        g.setColor(Color.black);
        g.setFont(new Font("Monospaced", Font.PLAIN, 10));
        if (args.length > 2) {
            Image image = Toolkit.getDefaultToolkit().getImage(args[2]);
            g.drawImage(image, MARGIN, y, null);
            y += Math.max(image.getHeight(null), 0);
        }
        for (String line : Files.readAllLines(Path.of(args[1]))) {
            if (y + LINE > page.height - MARGIN) {
                job.pageBreak();
                y = MARGIN;
            }
            y += LINE;
            g.drawString(line, MARGIN, y);
        }
        job.end();
        System.out.println("Printed to " + Path.of(args[0] + ".pdf").toAbsolutePath());
    }
}
