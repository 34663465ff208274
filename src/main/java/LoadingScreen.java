/*
 * Splash screen shown while content loads. The constructor decides production mode, loads the
 * preproduction badge and the flower pieces, and starts a thread. While the loading flag is set,
 * that thread repaints every 500 ms and steps index, and paint() lights the row of pieces from the
 * left according to index. When loading ends, it replaces itself with the upgrade prompt if an
 * upgrade is required, or else with the carousel.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class LoadingScreen extends Canvas implements Runnable
{
    private Thread thread;
    /**
     * Progress step, cycling -1, 0, 1 and so on up to 8, then back to -1.
     */
    private int index;
    /**
     * In each array, entry 0 is the left end, 1 the repeated middle piece and 2 the right end; the
     * first array marks progress, the second the rest.
     */
    private Image[] whiteFlowers, blueFlowers;
    private Image background;
    private int delay, offset;
    private final RipCurl curl;

    public LoadingScreen(RipCurl curl)
    {
        this.curl = curl;
        this.index = -1;
        this.delay = 500;
        this.offset = 0;
        // Production only when the property is exactly "yes"; calling equals on the literal also
        // copes with a missing property.
        RipCurl.setProduction(curl, "yes".equals(curl.getAppProperty("version-prod")));

        if(RipCurl.isProduction(curl) == false)
        {
            try
            {
                RipCurl.setPreprodImage(curl, Image.createImage("/images_mobile/preprod.png"));
            }
            catch(Exception e)
            {
                System.err.println("Unable to load preproduction image");
            }
        }

        this.whiteFlowers = new Image[3];
        this.blueFlowers = new Image[3];

        // A failed load is ignored and leaves that entry, and any after it in this block, null.
        try
        {
            this.whiteFlowers[0] = Image.createImage("/chargement/fleur_blanche_gauche.jpg");
            this.whiteFlowers[1] = Image.createImage("/chargement/fleur_blanche_milieu.jpg");       
            this.whiteFlowers[2] = Image.createImage("/chargement/fleur_blanche_droite.jpg");

            this.blueFlowers[0] = Image.createImage("/chargement/fleur_bleue_gauche.jpg");
            this.blueFlowers[1] = Image.createImage("/chargement/fleur_bleue_milieu.jpg");       
            this.blueFlowers[2] = Image.createImage("/chargement/fleur_bleue_droite.jpg");

            this.background = Image.createImage("/chargement/fond_chargement.jpg");

        }
        catch(Exception e)
        {
        }

        this.thread = new Thread(this);
        this.thread.start();
    }

    public final void run()
    {
        try
        {    
            // Initial wait of delay + 1000 ms, that is 1.5 s, before the first frame.
            Thread.sleep(this.delay + 1000);
        }
        catch(Exception e)
        {
            System.err.println("Thread Error");
        }

        // Polls the loading flag, which UpdateDownloader clears once content has been loaded.
        while(RipCurl.isLoading(curl))
        {
            System.err.println("INDEX = " + this.index);
            this.repaint();
            index++;

            // Wraps after 8. Steps -1 and 0 both draw no lit pieces.
            if(index == 9)
            {           
                index = -1;
            }

            try
            {       
                Thread.sleep(this.delay);           
            }
            catch(Exception e)
            {
                System.err.println("Thread Error");
            }
        }

        Canvas display;

        // Static flag set by UpdateDownloader when its checks or the durty record call for an
        // upgrade.
        if(RipCurl.upgradeRequired)
        {
            display = new UpdateInstallCanvas(curl);
        }
        else
        {
            display = new CarouselCanvas(curl);    
        }

        display.setFullScreenMode(true);
        RipCurl.getDisplay(curl).setCurrent(display);
    }

    public final void paint(Graphics g)
    {
        // Reset on every paint because the row is laid out from x 10 by adding piece widths.
        this.offset = 0;

        g.drawImage(this.background, this.getWidth(), this.getHeight(), Graphics.BOTTOM | Graphics.RIGHT);

        // With index 4, the left piece is lit (index > 0), middle pieces 1 to 3 are lit (i < 4), 4
        // to 6 are not, and the right piece stays unlit because it needs index > 7, which only 8
        // gives.
        if(this.index > 0)
        {
            g.drawImage(this.whiteFlowers[0], 10, 110, Graphics.LEFT | Graphics.TOP);

            this.offset += this.whiteFlowers[0].getWidth();
        }
        else
        {
            g.drawImage(this.blueFlowers[0], 10, 110, Graphics.LEFT | Graphics.TOP);

            this.offset += this.blueFlowers[0].getWidth();
        }

        for(int i = 1; i < 7; i++)
        {
            if(this.index > 0 && i < this.index)
            {
                g.drawImage(this.whiteFlowers[1], 10 + this.offset, 110, Graphics.LEFT | Graphics.TOP);

                this.offset += this.whiteFlowers[1].getWidth();
            }
            else
            {
                g.drawImage(this.blueFlowers[1], 10 + this.offset, 110, Graphics.LEFT | Graphics.TOP);

                this.offset += this.blueFlowers[1].getWidth();
            }
        }

        if(this.index > 7)
        {
            g.drawImage(this.whiteFlowers[2], 10 + this.offset, 110, Graphics.LEFT | Graphics.TOP);

            this.offset += this.whiteFlowers[2].getWidth();
        }
        else
        {
            g.drawImage(this.blueFlowers[2], 10 + this.offset, 110, Graphics.LEFT | Graphics.TOP);

            this.offset += this.blueFlowers[2].getWidth();
        }
    }
}
