/*
 * Runs the MIDlet in a headless emulator through the Phone helper and checks what the user would
 * see. Without a reachable update server, the jar's three pages are shown. Downloaded pages are
 * shown and kept in record stores across restarts, and a short info file leads back to the jar's
 * pages. The tests also check the upgrade screen and its keys, browsing, links, quitting and
 * painting. Each test starts a fresh MIDlet, while restart keeps the record stores of the previous
 * start.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class RipCurlTest
{
    /**
     * The titles of the pages packed in the jar, in page order.
     */
    private static final String[] BUNDLED = {"Bienvenue", "Nouveautés", "Contact"};

    private static String[] titles(RipCurl curl)
    {
        final CarouselPage[] pages = RipCurl.getCarousel(curl).pages;
        final String[] titles = new String[pages.length];

        for(int i = 0; i < pages.length; i++)
        {
            // Trimmed so that line endings in the title files do not affect comparisons.
            titles[i] = pages[i].title.trim();
        }

        return titles;
    }

    @Test
    public void startsOnTheBundledPagesWithNoUpdateServer() throws Exception
    {
        // Nothing is expected to listen on port 1, so the info file cannot be fetched and only the
        // jar's content is used.
        final RipCurl curl = Phone.start("http://localhost:1/info.txt", "yes");

        assertTrue(Phone.current() instanceof CarouselCanvas);
        assertEquals(Arrays.asList(BUNDLED), Arrays.asList(titles(curl)));
    }

    @Test
    public void showsAndKeepsTheDownloadedPages() throws Exception
    {
        final String url = Phone.server();

        // The info file lists a content date, the content zip URL, an application date and the JAD
        // URL. Here the content date is later than the JAD's date property while the application
        // date equals it, so content is downloaded and no upgrade is offered.
        Phone.infoFile = "2026-12-01\n" + url + "content.zip\n2026-08-01\n" + url + "new.jad";
        Phone.contentZip = Phone.zip(new String[] {"Été", "Hiver"});
        // Counts downloads of the zip so the restart below can show that the stored content is
        // reused.
        Phone.zipRequests = 0;

        RipCurl curl = Phone.start(url + "info.txt", "yes");

        assertEquals("Été", titles(curl)[0]);
        assertEquals("Hiver", titles(curl)[1]);
        // Each downloaded file is saved in a record store named after its path, as record 1.
        assertEquals("Hiver", RipCurl.bytesToString(RecordStore.openRecordStore("page2/titre.txt", false).getRecord(1)));

        curl = Phone.restart();

        // The info file is unchanged, so the restart shows the stored pages without fetching the
        // zip again, and the count stays 1.
        assertEquals(1, Phone.zipRequests);
        assertEquals("Été", titles(curl)[0]);
        assertEquals("Hiver", titles(curl)[1]);

        // a new content date, in an info file whose lines all end with a newline
        Phone.infoFile = "2026-12-02\n" + url + "content.zip\n2026-08-01\n" + url + "new.jad\n";
        Phone.contentZip = Phone.zip(new String[] {"Printemps"});

        // A later content date makes the restart download the new zip, even with a trailing
        // newline on the last line.
        assertEquals("Printemps", titles(Phone.restart())[0]);
    }

    @Test
    public void showsTheBundledPagesWhenTheInfoFileIsShort() throws Exception
    {
        final String url = Phone.server();

        Phone.infoFile = "2026-12-01\n" + url + "content.zip\n2026-08-01\n" + url + "new.jad";
        Phone.contentZip = Phone.zip(new String[] {"Été"});
        assertEquals("Été", titles(Phone.start(url + "info.txt", "yes"))[0]);

        // With only two lines, the restart shows the jar's pages rather than the pages stored by
        // the previous start.
        Phone.infoFile = "2026-12-02\n" + url + "content.zip";

        assertEquals(Arrays.asList(BUNDLED), Arrays.asList(titles(Phone.restart())));
    }

    @Test
    public void upgradeScreenComesFirst() throws Exception
    {
        final String url = Phone.server();

        // Here the application date is the later one, so the upgrade screen is shown before the
        // carousel.
        Phone.infoFile = "2026-08-01\n" + url + "content.zip\n2026-12-01\n" + url + "new.jad";

        final RipCurl curl = Phone.start(url + "info.txt", "yes");

        assertTrue(Phone.current() instanceof UpdateInstallCanvas);
        assertTrue(Arrays.asList(RecordStore.listRecordStores()).contains("durty"));

        // Key code -6 opens the JAD URL through a platform request and deletes the durty store.
        Phone.press(-6);

        assertEquals(url + "new.jad", Phone.requestedUrl());
        assertFalse(Arrays.asList(RecordStore.listRecordStores()).contains("durty"));

        // Key code -7 then leaves the upgrade screen for the carousel in the same MIDlet instance;
        // the sleep gives the screen change time to happen.
        Phone.press(-7);
        Thread.sleep(300);

        assertTrue(Phone.current() instanceof CarouselCanvas);
        assertSame(curl, MIDletBridge.getCurrentMIDlet());
    }

    @Test
    public void keysBrowseOpenLinksAndQuit() throws Exception
    {
        final RipCurl curl = Phone.start("http://localhost:1/info.txt", "yes");
        final Carousel carousel = RipCurl.getCarousel(curl);
        final Canvas canvas = (Canvas)Phone.current();
        // Key codes for game actions vary by device, so they are asked of the canvas.
        final int right = canvas.getKeyCode(Canvas.RIGHT);
        final int left = canvas.getKeyCode(Canvas.LEFT);

        Phone.press(right);
        assertEquals(1, carousel.currentIndex);
        Phone.press(right);
        Phone.press(right);
        // With three pages, three presses of right wrap from index 0 back to 0, and one press of
        // left then wraps to 2.
        assertEquals(0, carousel.currentIndex);
        Phone.press(left);
        assertEquals(2, carousel.currentIndex);

        // Keys 1 and 2 open the current page's first and second links, which the emulator reports
        // as platform requests.
        Phone.press(Canvas.KEY_NUM1);
        assertEquals("http://www.example.com/contact", Phone.requestedUrl());
        Phone.press(Canvas.KEY_NUM2);
        assertEquals("http://www.example.com/magasins", Phone.requestedUrl());

        Phone.press(-7);
        Thread.sleep(300);
        // On the carousel, key code -7 quits, so the current MIDlet is no longer this instance.
        assertNotSame(curl, MIDletBridge.getCurrentMIDlet());
    }

    private static int pixel(Image image, int x, int y)
    {
        final int[] argb = new int[1];

        image.getRGB(argb, 0, 1, x, y, 1, 1);

        // Alpha is masked off so that only RGB values are compared.
        return argb[0] & 0x00FFFFFF;
    }

    private static boolean drawnIn(Image image, int x, int y, int width, int height)
    {
        final int[] argb = new int[width * height];

        image.getRGB(argb, 0, width, x, y, width, height);

        for(int i = 0; i < argb.length; i++)
        {
            // The screen image starts white, so any pixel that is not white counts as drawn.
            if((argb[i] & 0x00FFFFFF) != 0x00FFFFFF)
            {
                return true;
            }
        }

        return false;
    }

    @Test
    public void paintsTextFooterAndPreprodImage() throws Exception
    {
        // Pass 0 runs with version-prod yes and pass 1 with no; the preprod image is expected only
        // in pass 1.
        for(int prod = 0; prod < 2; prod++)
        {
            final RipCurl curl = Phone.start("http://localhost:1/info.txt", prod == 0 ? "yes" : "no");
            final CarouselPage[] pages = RipCurl.getCarousel(curl).pages;
            final CarouselCanvas canvas = (CarouselCanvas)Phone.current();
            final Image screen = Image.createImage(canvas.getWidth(), canvas.getHeight());

            canvas.paint(screen.getGraphics());

            assertTrue("title", drawnIn(screen, 10, 110, 100, 10));
            assertTrue("text", drawnIn(screen, 25, 125, 120, 40));
            // the footer: the current page's bullet as it is, the next one dimmed
            assertEquals(pixel(pages[0].bullet, 0, 0), pixel(screen, 8, 200));
            // The next page's bullet must be drawn but differ from its own top-left pixel, which
            // shows it was dimmed.
            assertTrue(drawnIn(screen, 18, 200, 1, 1) && pixel(screen, 18, 200) != pixel(pages[1].bullet, 0, 0));
            assertEquals("preprod image", prod == 1, drawnIn(screen, 10, 210, 30, 5));
        }
    }
}
