/*
 * Full-screen canvas that shows one carousel page: the page picture, corner images, logo, a
 * bitmap-font title and body, and a footer of page bullets. Left and right keys move the shared
 * carousel, then start a thread on run(), which cross-fades from the page just left to the new one
 * in an off-screen buffer and repaints after each frame. paint() draws that buffer once showStatic
 * has been cleared. The text layout fields are reset at the start of paint() and again before the
 * body, so every repaint lays out text from scratch. Keys 1 and 2 open the page's links, and key
 * code -7 ends the MIDlet.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class CarouselCanvas extends Canvas implements Runnable
{
    /**
     * buffer is the 206 by 95 frame that run() composes; staticImage is the page arrived at and
     * fadingImage the page being faded out.
     */
    private Image buffer, staticImage, fadingImage;  
    private Graphics bufferGraphics;
    /**
     * forward records which way the last key moved, so run() knows which neighbour was left
     * behind. showStatic starts true and is only cleared by run(), after which paint() keeps
     * drawing buffer.
     */
    private boolean forward, showStatic;
    /**
     * ARGB pixels of fadingImage, filled once by getRGB per transition and handed to applyAlpha on
     * each frame.
     */
    private int[] pixels;
    /**
     * Text cursor shared by the title and body loops of paint(): pen offset in pixels, characters
     * and lines so far, and the 25-character and 3-line limits.
     */
    private int textY, textX, penX, charsOnLine, maxCharsPerLine, lineIndex, maxLines;
    /**
     * Current opacity of the fading page and the amount it loses per frame.
     */
    private int alpha, alphaStep;
    private final RipCurl curl;

    CarouselCanvas(RipCurl curl)
    {
        this.curl = curl;
        this.forward = true;
        this.alpha = 255;
        this.alphaStep = 35;
        this.showStatic = true;
        this.textY = 110;
        this.textX = 25;
        this.penX = 0;
        this.charsOnLine = 0;
        this.maxCharsPerLine = 25;
        this.lineIndex = 0;
        this.maxLines = 3;
    }
    
    /**
     * Runs on a new thread for each key press. Because it is synchronized, a second press waits
     * for the running fade instead of drawing into the same buffer at the same time.
     */
    public final synchronized void run()
    {
        // Every transition starts fully opaque; the previous run left alpha below zero.
        this.alpha = 255;
         
        // create the buffer
        this.buffer = Image.createImage(206, 95);
        this.bufferGraphics = buffer.getGraphics();
        
        // keyReleased has already moved the carousel, so the current page is the one being arrived
        // at.
        this.staticImage = Image.createImage(RipCurl.getCarousel(curl).getCurrentPage().picture);
        // Moving forward, the page left behind is now the previous one; moving back, it is the
        // next one.
        this.fadingImage = Image.createImage(this.forward ? RipCurl.getCarousel(curl).getPreviousPage().picture : RipCurl.getCarousel(curl).getNextPage().picture);
        // One int per pixel, filled row by row below with a scan length equal to the image width.
        this.pixels = new int[this.fadingImage.getWidth() * this.fadingImage.getHeight()];    
        // White is used by fillRect to clear the buffer before each frame.
        this.bufferGraphics.setColor(0x00FFFFFF);
        this.fadingImage.getRGB(this.pixels, 0, this.fadingImage.getWidth(), 0, 0, this.fadingImage.getWidth(), this.fadingImage.getHeight());
        
        System.err.println("carouselIndex = " + RipCurl.getCarousel(curl).currentIndex);
    
        // fade the page left behind out over the current page
        while(this.alpha >= 0)    
        {
            // Applies the current level to the pixel array; createRGBImage with processAlpha true
            // then honours that alpha channel.
            RipCurl.applyAlpha(this.pixels, this.alpha);

            Image fadedImage = Image.createRGBImage(this.pixels, this.fadingImage.getWidth(), this.fadingImage.getHeight(), true);
            
            // Clears using the canvas size; drawing on the 206 by 95 buffer is clipped to its
            // bounds, so the whole buffer is covered.
            this.bufferGraphics.fillRect(0, 0, this.getWidth(), this.getHeight());    
            // 103,47 is the buffer centre (206/2, and 95/2 rounded down), so both pictures are
            // centred on each other.
            this.bufferGraphics.drawImage(this.staticImage, 103, 47, Graphics.VCENTER | Graphics.HCENTER);
            this.bufferGraphics.drawImage(fadedImage, 103, 47, Graphics.VCENTER | Graphics.HCENTER);

            // force garbage collection
            Runtime.getRuntime().gc();

            // Frames are drawn at 255, 220, 185 and so on down to 10; the next step gives -25 and
            // ends the loop, so a transition is eight frames.
            this.alpha -= this.alphaStep;

            Runtime.getRuntime().gc();

            // From here on, paint() draws buffer instead of the page picture; no shown code sets
            // the flag back.
            this.showStatic = false;

            try
            {    
                // Short pause between frames; an interruption is only logged, and the frame goes
                // on.
                Thread.sleep(5);
            }
            catch(Exception e)
            {
                System.err.println("Sleep error");
            }

            // repaint() only queues a paint, so paint() shows whatever buffer holds when it
            // actually runs.
            this.repaint();    
        }
    }

    /**
     * Redraws the whole screen; the layout fields are reset first because they still hold values
     * from the previous call.
     */
    public final void paint(Graphics g)
    {
        final int screenWidth = this.getWidth();
        final int screenHeight = this.getHeight();
        final int footerBottom = screenHeight - 15;
        String charToRead = "";
         
        this.textY = 110;
        this.textX = 25;
        this.penX = 0;
        this.charsOnLine = 0;
        this.maxCharsPerLine = 25;
        this.lineIndex = 0;
        this.maxLines = 3;
        
        g.setColor(0x00FFFFFF);
        g.fillRect(0, 0, screenWidth, screenHeight);
    
        // draw the page image, or the fading buffer during a transition
        if(this.showStatic)
        {
            // Centred at (width/2 - 2, height/4 - 5); the buffer branch uses the same point, so
            // the transition lines up with the still picture.
            g.drawImage(RipCurl.getCarousel(curl).getCurrentPage().picture, screenWidth / 2 - 2, screenHeight / 4 - 5, Graphics.VCENTER | Graphics.HCENTER);
        }
        else
        {
            g.drawImage(this.buffer, screenWidth / 2 - 2, screenHeight / 4 - 5, Graphics.VCENTER | Graphics.HCENTER);
        }
        
        // Only entries 1 to 3 of cornerImages are drawn: top-left, top-right and bottom-right.
        g.drawImage(RipCurl.cornerImages[1], 0, 0, Graphics.LEFT | Graphics.TOP);
        g.drawImage(RipCurl.cornerImages[2], this.getWidth(), 0, Graphics.RIGHT | Graphics.TOP);
        g.drawImage(RipCurl.cornerImages[3], this.getWidth(), this.getHeight(), Graphics.RIGHT | Graphics.BOTTOM);

        // draw the page logo
        g.drawImage(RipCurl.getCarousel(curl).getCurrentPage().logo, 20, 0, Graphics.LEFT | Graphics.TOP);
                
        this.maxLines = 0;
        
        final String title = RipCurl.getCarousel(curl).getCurrentPage().title;
        
        // The title is a single line: tabs are skipped, a newline ends it, and it stops after 25
        // counted characters.
        for(int i = 0; i < title.length(); i++)
        {
            if(title.charAt(i) == '\t')
            {
                continue;
            }

            // A space moves the pen 4 pixels and counts as a character, then still goes through
            // the font lookup, so a space glyph would add its own width as well.
            if(title.charAt(i) == ' ')
            {
                this.charsOnLine += 1;
                this.penX += 4;
            }

            if(title.charAt(i) == '\n')
            {
                break;
            }

            // Glyphs are looked up by one-character strings; a character with no glyph draws
            // nothing and does not move the pen.
            Image charImage = (Image)RipCurl.getFont(curl).get("" + title.charAt(i));

            if(charImage != null)
            {
                // Bottom-anchored at height - 100. x starts at width/5 - 23; on a 240-pixel-wide
                // screen that is 48 - 23 = 25.
                g.drawImage(charImage, (screenWidth / 5) - 23 + this.penX, screenHeight - 100, Graphics.LEFT | Graphics.BOTTOM);
                
                this.penX += charImage.getWidth() + 1;
                this.charsOnLine += 1;
            }

            if(this.charsOnLine >= this.maxCharsPerLine)
            {
                break;
            }
        }
    
        // The body starts at x 25 with its bottom at y 135 and moves down 10 pixels per line.
        this.textY = 135;
        this.textX = 25;
        this.penX = 0;
        this.charsOnLine = 0;
        this.maxCharsPerLine = 25;
        this.lineIndex = 0;
        this.maxLines = 3;
         
        final String paragraph = RipCurl.getCarousel(curl).getCurrentPage().bodyText;
        // Counts the non-tab characters consumed, for the test of whether enough text remains to
        // need an ellipsis.
        int readCharCount = 0;
        
        for(int i = 0; i < paragraph.length(); i++)
        {
            if(paragraph.charAt(i) == '\t')
            {
                continue;
            }

            readCharCount += 1;

            if(paragraph.charAt(i) == ' ')
            {
                this.charsOnLine += 1;
                this.penX += 4;
            }

            // An explicit newline moves to the next line, then also goes through the font lookup
            // below.
            if(paragraph.charAt(i) == '\n')
            {
                this.lineIndex += 1;
                this.charsOnLine = 0;
                this.textY += 10;
                this.penX = 0;
            }

            try
            {
                charToRead = String.valueOf(paragraph.charAt(i));

                Image charImage = (Image)RipCurl.getFont(curl).get(charToRead);

                if(charImage != null)
                {
                    g.drawImage(charImage, this.textX + this.penX, this.textY, Graphics.LEFT | Graphics.BOTTOM);
                
                    this.penX += charImage.getWidth() + 1;
                    this.charsOnLine += 1;
                
                    // Wraps after 25 counted characters, without regard to word boundaries.
                    if(this.charsOnLine >= this.maxCharsPerLine)
                    {
                        this.charsOnLine = 0;
                        this.lineIndex += 1;
                        this.textY += 10;  
                        this.penX = 0;
                    }
                    
                    // On the line with index 3 (three breaks in, bottom at y 165), once 21
                    // characters are on it and more than 25 characters remain unread, three dots
                    // are drawn and the body stops. For example, with a 300-character body and 100
                    // characters read, 200 remain, so the text is cut.
                    if(this.lineIndex == this.maxLines && this.charsOnLine == this.maxCharsPerLine - 4 && paragraph.length() - readCharCount > this.maxCharsPerLine)
                    {
                        Image dot = (Image)RipCurl.getFont(curl).get(".");
                    
                        for(int j = 0; j < 3; j++)
                        {                    
                            g.drawImage(dot, this.textX + this.penX, this.textY, Graphics.LEFT | Graphics.BOTTOM);
                
                            this.penX += dot.getWidth() + 1;
                        }
                    
                        break;
                    }
                }
            }
            catch(Exception e)
            {
                System.err.println(" Le codage n'est pas reconnu.");
                e.printStackTrace();
                // A character that failed is not counted as read, so it does not shrink the
                // remaining-length test.
                readCharCount--;
            }
        }

        // The footer sits with its bottom 15 pixels above the screen bottom: left cap, one bullet
        // per page, then the right cap, placed left to right by adding up their widths.
        g.drawImage(RipCurl.getCarousel(curl).footerLeft, 0, footerBottom, Graphics.LEFT | Graphics.BOTTOM);    
        int x = RipCurl.getCarousel(curl).footerLeft.getWidth();
        
        for(int i = 0; i < RipCurl.getCarousel(curl).pages.length; i++)
        {
            Image bullet = RipCurl.getCarousel(curl).pages[i].bullet;

            g.drawImage(bullet, x, footerBottom, Graphics.LEFT | Graphics.BOTTOM);

            // Every bullet except the current page's gets the inactive overlay drawn over it.
            if(RipCurl.getCarousel(curl).currentIndex != i)
            {
                g.drawImage(RipCurl.getCarousel(curl).inactiveOverlay, x, footerBottom, Graphics.LEFT | Graphics.BOTTOM);
            }

            x += bullet.getWidth();
        }
        
        g.drawImage(RipCurl.getCarousel(curl).footerRight, x, footerBottom, Graphics.LEFT | Graphics.BOTTOM);

        x += RipCurl.getCarousel(curl).footerRight.getWidth();
        
        // Drawn only when a preproduction image was loaded, which LoadingScreen does outside
        // production.
        if(RipCurl.getPreprodImage(curl) != null)
        {
            g.drawImage(RipCurl.getPreprodImage(curl), 5, screenHeight - 5, Graphics.LEFT | Graphics.BOTTOM);
        }
    }
    
    /**
     * Acts on key release. Left and right move the carousel before starting the fade thread,
     * because run() reads the new current page and its neighbour.
     */
    protected final void keyReleased(int k)
    {
        if(this.getGameAction(k) == Canvas.RIGHT)
        {
            RipCurl.getCarousel(curl).next(); 
            // Set before start(), so the new thread sees it when choosing which page fades out.
            this.forward = true;
            
            new Thread(this).start();
        }
        else
        if(this.getGameAction(k) == Canvas.LEFT)
        {
            RipCurl.getCarousel(curl).previous(); 
            this.forward = false;
            
            new Thread(this).start();
        }
        else
        if(k == -7)
        {
            // soft key: exit
            System.err.println("Command received " + this.getGameAction(k));
            
            // destroyApp is called directly, because MIDP does not call it after notifyDestroyed.
            curl.destroyApp(true);
            curl.notifyDestroyed();
        }
        else 
        if(k == Canvas.KEY_NUM1)
        {
            String url = RipCurl.getCarousel(curl).getCurrentPage().link1;
            
            System.err.println("Lien 1 [" + url + "]");
            
            try
            {
                // The boolean result of platformRequest is ignored; a ConnectionNotFoundException
                // or other failure is only logged.
                curl.platformRequest(url);
            }
            catch (Exception e)
            {
                System.err.println("platformRequest error Lien 1");
                return;
            }
        }
        else if(k == Canvas.KEY_NUM2)
        {
            String url = RipCurl.getCarousel(curl).getCurrentPage().link2;
            
            System.err.println("Lien 2 [" + url + "]");
            
            try
            {
                curl.platformRequest(url);
            }
            catch (Exception e)
            {
                System.err.println("platformRequest error Lien 2");
                return;
            }
        }
        else
        {
            System.err.println("Command received " + k + " GameAction " + this.getGameAction(k));
        }
    }
}
