package calveNix;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.Toolkit;
import java.awt.image.CropImageFilter;
import java.awt.image.FilteredImageSource;
import java.awt.image.ImageObserver;
import java.awt.image.PixelGrabber;
import java.text.AttributedCharacterIterator;

/*
* PrintGraphics subClasses Graphics class to provide specific support for
* Print formatted output.
*/

public
class PrintGraphics extends Graphics implements ImageObserver
{

    int mDeviceHandle;
    int mStyle;
    int mSize;
    /**
     * Extended font attributes, set by setFontExt. They stay in force only while mFont is the same
     * object as mExtFont.
     */
    int mExtStyle;
    int mExtSize;
    int mExtWidth;
    boolean mXORROP;

    PrintJob mPrintJob;

    Rectangle mClip;

    Color mColor;
    Font mFont;
    String mFaceName;

    Font mExtFont;
    String mExtFaceName;
    String mExtWidthStr;

    /**
     * The XOR colour. create() reads it back, and the native mSetMode reads it from this field.
     */
    Color mXORColor;

    protected static final int FRAME = 1,
			       FILL = 2,
			       OPEN = 3;
    /**
     * mImageError is static, so every instance shares it. imageUpdate sets it and loadAndDrawImage
     * clears it before each load.
     */
    private static boolean mLoaded = false, mImageError;

    /**
     * Monitor that imageUpdate notifies and loadAndDrawImage waits on while the image size is
     * unknown.
     */
    Object mSynchObject = new Object();

    static {
	    // Only Error is caught, so a failed library load still lets the class initialize. mLoaded
	    // then stays false and each native call fails when it is made.
	    try {
		System.err.println("PrintGraphics loaded - attempting native library load");
		// Outside a browser the property is not set, and no scope permission is asked for.
		if (System.getProperty("browser.version", "0").charAt(0) > '2')
		{
 		   SecurityManager.setScopePermission();
		}
		System.loadLibrary("calveNix");
		System.err.println("Native library loaded");
		mLoaded = true;
	    }
	    catch(Error e) {
		System.err.println("Error loading calveNix library: " + e);
	    }
    }

    /**
     * Creates a graphics object that only knows its clipping area.
     */
    public PrintGraphics(Rectangle rect)
    {
	// Copies the rectangle so later changes by the caller do not move the clip. mPrintJob stays
	// null here, and every drawing method reads mPrintJob.mCurClip.
	mClip = new Rectangle(rect.x, rect.y, rect.width, rect.height);
    }

    /**
     * Constructor.
     */

    public PrintGraphics(int pDeviceHandle,
			 PrintJob pPrintJob,
                         Rectangle pClipRect)
    {
	mDeviceHandle = pDeviceHandle;
	mPrintJob = pPrintJob;
	// Keeps the caller's rectangle itself. clipRect replaces mClip with a new intersection rather
	// than changing it, so the shared rectangle is never altered.
	mClip = pClipRect;
    }

    public Graphics asGraphics()
    {
	return this;
    }

    /**
     * Copy.
     */

    public Graphics create()
    {
	PrintGraphics pgResult;

	// The copy shares the device handle, the job and the clip rectangle.
	pgResult = new PrintGraphics(mDeviceHandle, mPrintJob, mClip);
	pgResult.setColor (mColor);
	// This must come before setFont. setFont clears the extended attributes unless the font is the
	// same object as mExtFont, so this order keeps them exactly when mFont == mExtFont.
	pgResult.setFontExt (mExtFont, mExtFaceName, mExtStyle, mExtSize,
	  mExtWidthStr, mExtWidth);

	pgResult.setFont (mFont);
	if (mXORROP)
	    pgResult.setXORMode (mXORColor);
	else
	    pgResult.setPaintMode();
	return pgResult;
    }

    /**
     * Translates the drawing origin.
     */

    public void translate(int pX, int pY)
    {
	mTranslate(pX, pY);
    }

    /**
     * Gets the current color.
     */

    public Color getColor()
    {
	return mColor;
    }

    /**
     * Sets the current color.
     * Doesn't draw anything.
     */

    public void setColor(Color pColor)
    {
	mColor = pColor;
	// A null colour is stored, but the device keeps its previous colour.
	if (pColor != null)
	    mSetColor(pColor.getRed(), pColor.getGreen(), pColor.getBlue());
    }

    public void setPaintMode()
    {
	mXORROP = false;
	// Mode 0 is paint mode and 1 is XOR mode for the native side.
	mSetMode(0);
    }

    public void setXORMode(Color pC1)
    {
	mXORColor = pC1;
	mXORROP = true;
	mSetMode(1);
    }

    //** FONT METHODS

    /**
     * Gets the current font.
     */

    public Font getFont()
    {
	return mFont;
    }

    /**
     * Sets the current font.
     * Doesn't draw anything.
     */

    public void setFont(Font pFont)
    {
	// Compares by identity. pFont must be non-null unless it is already the current font.
	if (pFont != mFont) 
        {
	    mFaceName = pFont.getName();
	    mStyle = pFont.getStyle();
	    mSize = pFont.getSize();
	    mFont = pFont;
	}
	// Any font other than the one given to setFontExt drops the extended attributes.
	if (pFont != mExtFont) 
        {
	    mExtFaceName = null;
	    mExtStyle = 0;
	    mExtSize = 0;
            mExtWidthStr = null;
            mExtWidth = 0;
        }
    }

    /**
     * Sets the extended font attributes.
     * Doesn't draw anything.
     */

    public void setFontExt(Font pFont, String pFaceName, int pStyle,
      int pSize, String pWidthStr, int pWidth)
    {
	mExtFont = pFont;
	mExtFaceName = pFaceName;
	mExtStyle = pStyle;
	mExtSize = pSize;
        mExtWidthStr = pWidthStr;
        mExtWidth = pWidth;
    }

    /**
     * Returns the font metrics of <code>font</code>.
     */

    public FontMetrics getFontMetrics(Font pFont)
    {
	return Toolkit.getDefaultToolkit().getFontMetrics (pFont);
    }

    //** CLIPPING METHODS

    /**
     * Gets the current clipping area.
     */

    public Rectangle getClipRect()
    {
	return mClip;
    }

    /**
     * Clips to a rectangle.
     */

    public void clipRect(Rectangle pClip)
    {
	// Clips only ever shrink. Disjoint rectangles give an empty rectangle, which is still sent to
	// the device.
	mClip = mClip.intersection (pClip);
	resetDeviceClip();
    }

    /**
     * Clips to a rectangle.
     */

    public void clipRect(int pX, int pY, int pWidth, int pHeight)
    {
	clipRect (new Rectangle(pX, pY, pWidth, pHeight));
    }

    /**
     * Not supported; does nothing.
     */
    public void copyArea(int x, int y, int width, int height, int dx, int dy)
    {
	return;
    }

    /**
     * Sets the device clip to the current clipping area.
     */

    public void resetDeviceClip()
    {
	mSetDeviceClip (mClip.x, mClip.y, mClip.width, mClip.height);
	// The job records the clip last sent to the device and shares it across all its graphics
	// objects. This lets each object spot when another one changed the device clip.
	mPrintJob.mCurClip = mClip;
    }

    /**
     * Checks whether the device knows the correct clipping region. If not
     * the clipping region is reset.
     */

    private void checkClip()
    {
	if (!mClip.equals (mPrintJob.mCurClip)) 
        {
	    resetDeviceClip();
        }
    }

    //** PRIMITIVE DRAWING METHODS

    /**
     * Draws a line using the current color.
     */

    public void drawLine(int pX1, int pY1, int pX2, int pY2)
    {
	// Re-sends the clip only when this object's clip differs in value from the one the device
	// holds. Every drawing method repeats this check.
	if (!mClip.equals (mPrintJob.mCurClip))
	    resetDeviceClip();

	mLine(pX1, pY1, pX2, pY2);
    }

    /**
     * Fills a rectangle using the current color.
     */

    public void fillRect(int pX, int pY, int pWidth, int pHeight)
    {
	if (!mClip.equals (mPrintJob.mCurClip))
	    resetDeviceClip();

	mRect (pX, pY, pWidth, pHeight, FILL);
    }

    /**
     * Draws a rectangle using the current color.
     */

    public void drawRect(int pX, int pY, int pWidth, int pHeight)
    {
	if (!mClip.equals (mPrintJob.mCurClip))
	    resetDeviceClip();

	mRect (pX, pY, pWidth, pHeight, FRAME);
    }


    /**
     * Clears a rectangle completely.
     */

    public void clearRect(int pX, int pY, int pWidth, int pHeight)
    {
	Color vOldColor;

	if (!mClip.equals (mPrintJob.mCurClip))
	    resetDeviceClip();
 
	vOldColor = getColor();
	// Clearing always paints white. The current colour is restored afterwards.
	setColor (Color.white);
	fillRect (pX, pY, pWidth, pHeight);
	setColor (vOldColor);
    }

    /**
     * Draws a round-cornered rectangle using the current color.
     */

    public void drawRoundRect(int pX, int pY, int pWidth, int pHeight,
      int pArcW, int pArcH)
    {
	if (!mClip.equals (mPrintJob.mCurClip))
	    resetDeviceClip();

	mRoundRect (pX, pY, pWidth, pHeight, pArcW, pArcH, FRAME);
    }

    /**
     * Fills a round-cornered rectangle using the current color.
     */

    public void fillRoundRect(int pX, int pY, int pWidth, int pHeight,
      int pArcW, int pArcH)
    {
	if (!mClip.equals (mPrintJob.mCurClip))
	    resetDeviceClip();

	mRoundRect (pX, pY, pWidth, pHeight, pArcW, pArcH, FILL);
    }

    /**
     * Draws an oval using the current color.
     */

    public void drawOval(int pX, int pY, int pWidth, int pHeight)
    {
	if (!mClip.equals (mPrintJob.mCurClip))
	    resetDeviceClip();

	mOval (pX, pY, pWidth, pHeight, FRAME);
    }

    /**
     * Fills an oval using the current color.
     */

    public void fillOval(int pX, int pY, int pWidth, int pHeight)
    {
	if (!mClip.equals (mPrintJob.mCurClip))
	    resetDeviceClip();

	mOval (pX, pY, pWidth, pHeight, FILL);
    }

    /**
     * Converts the start and arc angles into start and end points on a
     * circle around the center of the bounding box and hands them to mArc().
     */
    private void mDoArc(int pX, int pY, int pWidth, int pHeight, int pStart,
                       int pArc, int pMode)
    {
	int x, y, radius, dx1, dy1, dx2, dy2, start1, end1;
	double rad1, rad2;

	if (!mClip.equals (mPrintJob.mCurClip))
	    resetDeviceClip();

        // Worked example: box (0,0,100,50), start 0 and arc 90. Centre is (50,25), radius 100,
        // start point (150,25), end point (50,-75). The points lie outside the box and only give
        // directions from the centre.
        x = pX + pWidth / 2;
        y = pY + pHeight / 2;
        radius = Math.max(pWidth, pHeight);
        // A negative arc runs clockwise, so it is the same part of the ellipse taken the other way.
        start1 = Math.min(pStart, pStart + pArc);
        end1 = Math.max(pStart, pStart + pArc);
        // One wrap is enough when start and arc are each below 360. Other values need none,
        // because cos and sin repeat every 360 degrees.
        if (end1 >= 360)
            end1 -= 360;
        rad1 = start1 * Math.PI / 180;
        rad2 = end1 * Math.PI / 180;
        dx1 = (int)(Math.cos(rad1) * radius);
        // Negated because device y grows downward while angles run counter-clockwise.
        dy1 = - (int)(Math.sin(rad1) * radius);
        dx2 = (int)(Math.cos(rad2) * radius);
        dy2 = - (int)(Math.sin(rad2) * radius);

        mArc(pX, pY, pWidth, pHeight, x + dx1, y + dy1, x + dx2, y + dy2,
             pMode);
    }

    /**
     * Draws an arc using the current color.
     */

    public void drawArc(int pX, int pY, int pWidth, int pHeight, int pStart,
                        int pArc)
    {
	mDoArc(pX, pY, pWidth, pHeight, pStart, pArc, FRAME);
    }

    /**
     * Fills an arc using the current color.
     */

    public void fillArc(int pX, int pY, int pWidth, int pHeight, int pStart,
      int pArc)
    {
	mDoArc(pX, pY, pWidth, pHeight, pStart, pArc, FILL);
    }

    /**
     * Draws a polygon using the current color.
     */

    public void drawPolygon(int[] pX, int[] pY, int pNPoints)
    {
	if (!mClip.equals (mPrintJob.mCurClip))
	    resetDeviceClip();

	mPolygon (pX, pY, pNPoints, FRAME);
    }

    /**
     * Fills a polygon using the current color.
     */

    public void fillPolygon(int[] pX, int[] pY, int pNPoints)
    {
	if (!mClip.equals (mPrintJob.mCurClip))
	    resetDeviceClip();

	mPolygon (pX, pY, pNPoints, FILL);
    }

    /**
     * Draws text using the current color.
     */

    public void drawString(String pString, int pX, int pY)
    {
	if (!mClip.equals (mPrintJob.mCurClip))
	    resetDeviceClip();

	mDrawString (pString, pX, pY);
    }

    /**
     * Draws the iterator's text using the current color.
     */

    public void drawString(AttributedCharacterIterator pIterator, int pX, int pY)
    {
	StringBuffer vText = new StringBuffer();

	for (char c = pIterator.first(); c != AttributedCharacterIterator.DONE; c = pIterator.next())
	    vText.append(c);
	drawString (vText.toString(), pX, pY);
    }

    /**
     * Draws an unscaled image.
     */

    public boolean drawImage(Image img, int x, int y, ImageObserver observer)
    {
        // The result is always true and the observer is ignored. Loading blocks here until the
        // image is drawn or fails.
        loadAndDrawImage(img, x, y, -1, -1, null);
	return true;
    }

    /**
     * Draws a scaled image.
     */

    public boolean drawImage(Image img, int x, int y, int width, int height,
	                     ImageObserver observer)
    {

	// A non-positive size skips the load, since nothing would be drawn.
	if ((width > 0) && (height > 0))
		loadAndDrawImage(img, x, y, width, height, null);
        return true;
    }

    /**
     * Draws an unscaled image on a background color.
     */

    public boolean drawImage(Image img, int x, int y, Color bgcolor,
						ImageObserver observer)
    {
	loadAndDrawImage(img, x, y, -1, -1, bgcolor);

	return true;
    }

    /**
     * Draws a scaled image on a background color.
     */

    public boolean drawImage(Image img, int x, int y, int width, int height,
	                     Color bgcolor, ImageObserver observer)
    {
	/* No need to load image if desired size is too small */
	if ((width > 0) && (height > 0))
	    loadAndDrawImage(img, x, y, width, height, bgcolor);

	return true;
    }

    public Rectangle getClipBounds()
    {
	return mClip;
    }

    /**
     * Replaces the clipping area. A shape clips to its bounding rectangle. The device gets the new
     * clip with the next drawing call.
     */
    public void setClip(int x, int y, int width, int height)
    {
	mClip = new Rectangle(x, y, width, height);
    }

    public Shape getClip()
    {
	return mClip;
    }

    public void setClip(Shape shape)
    {
	mClip = shape.getBounds();
    }

    public void drawPolyline(int[] xPoints, int[] yPoints, int npoints)
    {
	if (!mClip.equals (mPrintJob.mCurClip))
	    resetDeviceClip();

	mPolygon (xPoints, yPoints, npoints, OPEN);
    }

    /**
     * Source-rectangle variants draw the part of the image between (sx1, sy1) and (sx2, sy2)
     * into the rectangle between (dx1, dy1) and (dx2, dy2), and report success.
     */
    public boolean drawImage(Image img, int dx1, int dy1, int dx2, int dy2,
	  int sx1, int sy1, int sx2, int sy2, ImageObserver observer)
    {
	return drawImage(img, dx1, dy1, dx2, dy2, sx1, sy1, sx2, sy2, null, observer);
    }

    public boolean drawImage(Image img, int dx1, int dy1, int dx2, int dy2,
      int sx1, int sy1, int sx2, int sy2, Color bgcolor, ImageObserver observer)
    {
	/* No need to crop and load image if desired size is too small */
	if ((dx2 > dx1) && (dy2 > dy1))
	    loadAndDrawImage(Toolkit.getDefaultToolkit().createImage(new FilteredImageSource(
		img.getSource(), new CropImageFilter(sx1, sy1, sx2 - sx1, sy2 - sy1))),
		dx1, dy1, dx2 - dx1, dy2 - dy1, bgcolor);
	return true;
    }

    public void dispose()
    {
    }

    public synchronized boolean imageUpdate(Image img, int infoflags,
 	  int x, int y, int width, int height)
    {
	boolean vRetVal = true;

	// On abort or error, the flag is set and the waiter woken. Returning false stops further
	// updates for this image.
	if ((infoflags & (ABORT | ERROR)) != 0)
	{
	    mImageError = true;
	    synchronized (mSynchObject)
	    {
    		mSynchObject.notify();
		vRetVal = false;
	    }
	}
	else if ((infoflags & (WIDTH | HEIGHT)) != 0)
	{
            synchronized	(mSynchObject)
            {
            	mSynchObject.notify();
            }
	}
	return vRetVal;
    }

    /**
     * Waits for the image size, then grabs the image row by row and sends
     * each row, scaled to the result size, to the device.
     */
    private boolean loadAndDrawImage(Image img, int x, int y,
                                    int resultWidth, int resultHeight,
			            Color bgcolor)
    {
	int imageWidth = -1, imageHeight = -1;
	int[] pixbuf;
	int i;
	boolean status = false;
	PixelGrabber pg;

	if (!mClip.equals (mPrintJob.mCurClip))
	    resetDeviceClip();

	mImageError = false;
	i = 0;
	// At most 4 tries, each waiting up to 5 seconds, so about 20 seconds before giving up. A
	// notify sent before wait starts is lost, and the timeout covers that case.
	while ( (!mImageError) && (i < 4) ) {
	    imageHeight = img.getHeight(this);
	    imageWidth = img.getWidth(this);
	    if ( (imageWidth >= 0) && (imageHeight >= 0) ) {
		break;
	    } else {
		try
		{
		    synchronized	(mSynchObject)
		    {
			mSynchObject.wait(5000);
		    }
		}
		catch	(InterruptedException vEx)
		{
			vEx.printStackTrace();
		}
	    }
	    i++;
	}

	// Reached when every try timed out or the image reported an error.
	if ((imageWidth == -1) || (imageHeight == -1)) {
	    System.err.println("Could not get size of image");
	    return false;
	}

	// -1 is the unscaled marker from the drawImage overloads without a size.
	if (resultWidth == -1)
	    resultWidth = imageWidth;
	if (resultHeight == -1)
	    resultHeight = imageHeight;

	if (bgcolor != null) {
	    Color oldcolor = getColor();
	    setColor(bgcolor);
	    fillRect (x, y, resultWidth, resultHeight);
	    setColor(oldcolor);
	}

	// A single row buffer, reused for every row.
	pixbuf = new int[imageWidth];
	try
	{
	    for (i=0; i<imageHeight; i++)
		{
		pg = new PixelGrabber(img, 0, i, imageWidth, 1, pixbuf, 0, imageWidth);
		status = false;
		try
		{
		    // Each row may take up to 60 seconds to grab.
		    status = pg.grabPixels(60000);
		    try
		    {
			Thread.sleep(1);
		    } 
		    catch (Exception vex)
		    {
		    }
		}
		catch (InterruptedException vEx)
		{
		    vEx.printStackTrace();
		}
		if (!status)
		    {
			System.err.println("Could not load image");
			return status;
		    }
		// Rows map proportionally to output rows. Image height 3 scaled to 10 gives output bands
		// 0-3, 3-6 and 6-10. When shrinking, many source rows get a band height of 0.
		int y1 = i * resultHeight / imageHeight;
		int y2 = (i + 1) * resultHeight / imageHeight;

		mDrawImage(pixbuf, imageWidth, 1, x,  y + y1, resultWidth, y2 - y1);
	    }
	}
	catch  (Throwable vEx)
	{
	    vEx.printStackTrace();
	    System.err.println("Could not create a PixelGrabber");
	}
	// True only if the last row was grabbed. An image of height 0 returns false.
	return status;
    }

    /**
     * Begins a path on the device.
     */

    public boolean beginPath()
    {
	if (!mClip.equals (mPrintJob.mCurClip))
	    resetDeviceClip();

	// The native call returns 0 on failure.
	if (mBeginPath() == 0)
           return (false);
        else
    	   return (true);

    }

    public boolean selectClipPath()
    {
	if (mSelectClipPath() == 0)
           return (false);
        else
      	   return (true);
    }

    /**
     * Draws a line using the current color.
     */

    protected native void mLine(int pX1, int pY1, int pX2, int pY2);

    /**
     * Draws or fills a rectangle using the current color.
     */

    protected native void mRect(int pX, int pY, int pWidth, int pHeight, int pMode);

    /**
     * Draws or fills a round-cornered rectangle using the current color.
     */

    protected native void mRoundRect(int pX, int pY, int pWidth, int pHeight,
      int pArcW, int pArcH, int pMode);

    protected native void mOval(int pX, int pY, int pWidth, int pHeight, int pMode);

    protected native void mArc(int pX, int pY, int pWidth, int pHeight,
                               int pStartX, int pStartY, int pEndX, int pEndY,
                               int pMode);

    protected native void mPolygon(int[] pX, int[] pY, int pNPoints, int pMode);

    protected native void mDrawString(String pString, int pX, int pY);

    /**
     * pWidth and pHeight give the pixel rows sent. resultWidth and resultHeight are the size on
     * the device.
     */
    protected native void mDrawImage(int[] pPixbuf, int pWidth, int pHeight, int pX, int pY, int resultWidth, int resultHeight);

    /**
     * Sets the current color.
     * <p>
     */

    protected native void mSetColor(int pR, int pG, int pB);

    /**
     * Sets the mode.
     * <p>
     */

    protected native void mSetMode(int pMode);

    /**
     * Sets the device clip.
     * <p>
     * Note: Doesn't draw anything.
     */

    protected native void mSetDeviceClip(int pX, int pY, int pWidth,
      int pHeight);

    protected native void mTranslate(int pX, int pY);

    protected native int mBeginPath();

    protected native int mSelectClipPath();

}
