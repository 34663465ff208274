/*
 * Upgrade prompt that LoadingScreen shows when an upgrade is required. It draws a bundled image;
 * key code -7 skips to the carousel, and key code -6 clears the durty flag and asks the platform
 * to open the upgrade URL.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

final class UpdateInstallCanvas extends Canvas
{
    private final RipCurl curl;   

    UpdateInstallCanvas(RipCurl curl)
    {
        this.curl = curl;
    }
    
    public final void paint(Graphics g)
    {
        try
        {
            // The image is loaded on every paint; if loading fails, the canvas replaces itself
            // with the carousel.
            g.drawImage(Image.createImage("/base_update.jpg"), getWidth(), getHeight(), Graphics.BOTTOM | Graphics.RIGHT);
        }
        catch(Exception e)
        {
            System.err.println("Startup Error");
            CarouselCanvas c = new CarouselCanvas(curl);
            c.setFullScreenMode(true);
            RipCurl.getDisplay(curl).setCurrent(c);
        }
    }

    protected final void keyReleased(int i)
    {
        if(i == -7)
        {     
            CarouselCanvas c = new CarouselCanvas(curl);
            c.setFullScreenMode(true);
            RipCurl.getDisplay(curl).setCurrent(c);
            
        }
        else if(i == -6)
        {
            try
            {
                // Removing the flag first means the next checkUpdates raises the prompt again only
                // if its comparison fails again.
                RecordStore.deleteRecordStore("durty");
            }
            catch (Exception e)
            {
                System.err.println("Error while deleting durty flag , stack :" + e);
            }
            
            try
            {
                // The result of platformRequest is ignored, and this canvas stays on screen.
                this.curl.platformRequest(RipCurl.upgradeUrl);
                System.err.println("Try to Instal from " + RipCurl.upgradeUrl);
            }
            catch (Exception e)
            {
                System.err.println("platformRequest error Mise A jour Midlet");
            }

        }
        else
        {
            System.err.println("Keycode " + i);
        }
    }
    
}
