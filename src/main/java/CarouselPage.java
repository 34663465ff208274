/*
 * Immutable holder for one carousel page's images, title, body text and two link URLs, all read by
 * CarouselCanvas.
 */
import javax.microedition.lcdui.Image;

final class CarouselPage
{
    public final Image logo, picture, bullet;
    public final String bodyText, link1, title, link2;
        
    public CarouselPage(RipCurl curl, int width, Image logo, Image picture, Image bullet, String bodyText, String link1, String title, String link2)
    {
        this.logo = logo;
        this.picture = picture;
        this.bullet = bullet;
        this.bodyText = bodyText;
        // trim() makes a null link throw NullPointerException here; a null picture fails the same
        // way in the log line.
        this.link1 = link1.trim();
        this.title = title;
        this.link2 = link2.trim();

        System.err.println("Image height : " + this.picture.getHeight() + " Image Width : " + this.picture.getWidth());
    }
}
