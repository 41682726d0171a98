/*
 * Wraps a print job held by the native calveNix library. getPrintJob records the page range and a
 * copy of the clip, then asks the native side to open the job, returning null if it refuses.
 * getGraphics hands out PrintGraphics objects tied to this job; they all share mCurClip, the clip
 * the device was last given, so each one resends its clip only when it differs. dispose and
 * finalize both close the job through end.
 */
package calveNix;

import java.applet.Applet;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Rectangle;
import java.util.Properties;

/*
 * Print job backed by the native calveNix library.
 */
public class PrintJob {
    
    /**
     * mjPrintVersion
     */

    public static int mjPrintVersion = 1010;

    /**
     * mDeviceHandle
     */

    int mDeviceHandle;
    
    /**
     * mParentWindow
     */

    int mParentWindow;

    /**
     * mFromPage
     */

    int mFromPage;

    /**
     * mToPage
     */

    int mToPage;

    /**
     * mGraphics
     */

    PrintGraphics mGraphics;

    static {
        // PrintGraphics loads the native library that the natives below live in.
        new PrintGraphics(new Rectangle());
    }

    /**
     * mCurClip
     */

    Rectangle mCurClip;

    /**
     * mCurFont
     */

    Font mCurFont;

    
    /**
     * PrintJob
     */

    private PrintJob() { }

    /**
     * requestPrintJob
     */

    private boolean requestPrintJob(String name, Properties pProps) {
  	// The native call's boolean result alone decides whether getPrintJob returns the job or null.
  	return mRequestPrintJob(name, pProps);
    }

    
    /**
     * getPrintJob
     */

    public static PrintJob getPrintJob(String pTitle,
	Applet applet, Rectangle pClip,
        int pFromPage, int pToPage) 
    {
        PrintJob pj = new PrintJob();
			pj.mFromPage = pFromPage;
			pj.mToPage = pToPage;
			// A copy is stored, so later changes to the caller's pClip don't reach mCurClip, which
			// PrintGraphics compares against before each drawing call.
			pj.mCurClip = new Rectangle(pClip.x, pClip.y, pClip.width, pClip.height);        


	// No properties are passed; a refused request yields null, so callers must check the result
	// before drawing.
	if (!(pj.requestPrintJob(pTitle, null)))
		return null;

        return pj;
    }

        
    /**
     * getFromPage
     */

  
    public int getFromPage() {
        return mFromPage;
    }
    
    /**
     * getToPage
     */

    public int getToPage() {
        return mToPage;
    }
    
    /**
     * dispose
     */

    public void dispose() {
        this.end();
    }
    
    /**
     * getGraphics
     */

    public PrintGraphics getGraphics(Rectangle pClip) {
        // Each call creates a new PrintGraphics sharing this job's mCurClip; pClip is kept as
        // given, not copied.
        return new PrintGraphics(mDeviceHandle, this, pClip);
    }

    
    /**
     * getPageDimension
     */

    public Dimension getPageDimension() {
        return new Dimension(mGetPageWidth(), mGetPageHeight());
    }

    /**
     * getPageResolution
     */

    public int getPageResolution() {
        return mGetPageResolution();
    }

    /**
     * lastPageFirst
     */

    public boolean lastPageFirst() {
        // Pages are always reported as printed first to last.
        return false;
    }

    /**
     * end
     */

    public void end() {
        // The int returned by mEnd is discarded.
        mEnd();
    }
   
    /**
     * pageBreak
     */

    public boolean pageBreak() {
        return mPageBreak();
    }
    
    /**
     * finalize
     */

    public void finalize() {
        this.end();
    }
   
    /**
     * mEnd
     */

    protected native int mEnd();

    /**
     * mGetPageHeight
     */

    protected native int mGetPageHeight();
    
    /**
     * mGetPageResolution
     */

    protected native int mGetPageResolution();
    
    /**
     * mGetPageWidth
     */

    protected native int mGetPageWidth();
    
    /**
     * mPageBreak
     */

    protected native boolean mPageBreak();
    
    /**
     * mRequestPrintJob
     */

    protected native boolean mRequestPrintJob(String pTitle, Properties pDummy);
    
    
}
