/*
 * A MIDlet that puts up a full-screen loading screen on start and hands the display to an
 * UpdateDownloader thread. loadContent builds the carousel from numbered page folders and also
 * builds a glyph table drawn with the device font. Each file is looked up first in the resources
 * table, then in a record store named after the file, then in the jar. Package-level static
 * accessors take the instance and let other classes read the carousel, font, resources and
 * display. They also read and set the loading, production and preprod-image state. The public
 * statics hold update and upgrade flags and URLs, and they outlive any one instance in the same
 * VM.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class RipCurl extends MIDlet
{
    public static boolean updateRequired, upgradeRequired;
    public static String updateUrl, upgradeUrl;
    public static Image[] cornerImages;

    // drawn into the font beside the printable ASCII characters
    private static final String ACCENTED_LETTERS = "àâäæçéèêëîïôöœùûüÿÀÂÄÆÇÉÈÊËÎÏÔÖŒÙÛÜŸ";

    /**
     * Keyed by file path such as page1/titre.txt, holding a String for .txt files or an Image
     * otherwise; loadResource returns an entry here before trying record stores or the jar.
     */
    private final Hashtable resources = new Hashtable();
    /**
     * Maps a one-character String to the Image of that character, filled by loadContent.
     */
    private Hashtable font;
    private Display display;
    private Carousel carousel;
    private Image preprodImage;
    private boolean loading, production;

    protected void startApp()
    {
        this.display = Display.getDisplay(this);
        // Stays true until setLoading clears it.
        this.loading = true;

        final LoadingScreen loadingScreen = new LoadingScreen(this);

        loadingScreen.setFullScreenMode(true);
        this.display.setCurrent(loadingScreen);

        // startApp returns at once while the downloader runs on its own thread, so the loading
        // screen stays current meanwhile.
        new UpdateDownloader(this, this.display).start();
    }

    protected void pauseApp()
    {
    }

    protected void destroyApp(boolean unconditional)
    {
    }

    static Carousel getCarousel(RipCurl curl)
    {
        return curl.carousel;
    }

    static Hashtable getFont(RipCurl curl)
    {
        return curl.font;
    }

    static Hashtable getResources(RipCurl curl)
    {
        return curl.resources;
    }

    static Display getDisplay(RipCurl curl)
    {
        return curl.display;
    }

    static boolean isLoading(RipCurl curl)
    {
        return curl.loading;
    }

    static void setLoading(RipCurl curl, boolean loading)
    {
        curl.loading = loading;
    }

    static boolean isProduction(RipCurl curl)
    {
        return curl.production;
    }

    static void setProduction(RipCurl curl, boolean production)
    {
        curl.production = production;
    }

    static Image getPreprodImage(RipCurl curl)
    {
        return curl.preprodImage;
    }

    static void setPreprodImage(RipCurl curl, Image preprodImage)
    {
        curl.preprodImage = preprodImage;
    }

    /** Sets the alpha byte of every pixel. */
    static void applyAlpha(int[] argb, int alpha)
    {
        for(int i = 0; i < argb.length; i++)
        {
            // Keeps the RGB bits and replaces the top byte; for example alpha 0x80 on 0xFF123456
            // gives 0x80123456. Bits of alpha above the low eight are shifted out of the int.
            argb[i] = (alpha << 24) | (argb[i] & 0x00FFFFFF);
        }
    }

    static String bytesToString(byte[] data)
    {
        try
        {
            return new String(data, "UTF-8");
        }
        catch(UnsupportedEncodingException e)
        {
            // Falls back to the platform default encoding when UTF-8 is not supported.
            return new String(data);
        }
    }

    /** Every byte left in the stream: the current zip entry, or a file of the jar. */
    static byte[] readEntry(InputStream in) throws IOException
    {
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        final byte[] buffer = new byte[1024];
        int count;

        // read returns -1 only at the end of the stream; each pass appends just the count bytes
        // that were read.
        while((count = in.read(buffer)) != -1)
        {
            bytes.write(buffer, 0, count);
        }

        return bytes.toByteArray();
    }

    static Image createImage(byte[] data)
    {
        return Image.createImage(data, 0, data.length);
    }

    /**
     * A file of the content: as this run's update unpacked it, else as an earlier update
     * saved it in the record store of that name, else from the jar. Null when found nowhere.
     */
    private Object loadResource(String name) throws IOException
    {
        final Object resource = this.resources.get(name);

        if(resource != null)
        {
            return resource;
        }

        byte[] data;

        try
        {
            // With false, a store that does not exist throws a RecordStoreException subclass,
            // which sends the lookup on to the jar.
            final RecordStore recordStore = RecordStore.openRecordStore(name, false);

            // Only the first record enumerated is used, so each store is expected to hold one
            // record; an empty store also throws a RecordStoreException and falls through to the
            // jar.
            data = recordStore.enumerateRecords(null, null, false).nextRecord();
            recordStore.closeRecordStore();
        }
        catch(RecordStoreException e)
        {
            // The leading slash makes the path absolute from the root of the jar.
            final InputStream in = this.getClass().getResourceAsStream("/" + name);

            if(in == null)
            {
                return null;
            }

            data = readEntry(in);
            in.close();
        }

        // The caller casts by file type: .txt files come back as Strings and all others as decoded
        // Images.
        return name.endsWith(".txt") ? bytesToString(data) : createImage(data);
    }

    /** Builds the carousel, the corner images and the font that the canvases draw. */
    void loadContent()
    {
        try
        {
            // Slot 0 is never filled and stays null.
            cornerImages = new Image[4];
            cornerImages[1] = Image.createImage("/images_mobile/coin_haut_gauche.png");
            cornerImages[2] = Image.createImage("/images_mobile/coin_haut_droit.png");
            cornerImages[3] = Image.createImage("/images_mobile/coin_bas_droit.png");

            final Vector pages = new Vector();
            String title;

            // Pages are numbered from 1, and the loop stops at the first folder with no titre.txt
            // found anywhere; with page1, page2 and page4 present, only two pages load.
            for(int i = 1; (title = (String)this.loadResource("page" + i + "/titre.txt")) != null; i++)
            {
                final String folder = "page" + i + "/";
                final Image picture = (Image)this.loadResource(folder + "image.jpg");

                pages.addElement(new CarouselPage(this, picture.getWidth(), (Image)this.loadResource(folder + "logo.png"), picture, (Image)this.loadResource(folder + "puce.png"), (String)this.loadResource(folder + "texte.txt"), (String)this.loadResource(folder + "lien1.txt"), title, (String)this.loadResource(folder + "lien2.txt")));
            }

            final CarouselPage[] pageArray = new CarouselPage[pages.size()];

            pages.copyInto(pageArray);
            // On an IOException this line is not reached and the carousel stays null, but the font
            // below is still built.
            this.carousel = new Carousel(pageArray, Image.createImage("/images_mobile/pied_gauche.png"), Image.createImage("/images_mobile/pied_droit.png"), Image.createImage("/images_mobile/puce_inactive.png"));
        }
        catch(IOException e)
        {
            System.err.println("Unable to load the content " + e);
        }

        // Each glyph is a mutable image sized to that character's width and the font height. Such
        // images start white, and the character is drawn at the origin in dark grey 0x333333.
        final Font deviceFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        final StringBuffer characters = new StringBuffer(ACCENTED_LETTERS);

        // Covers the 94 printable ASCII characters from '!' to '~'; space gets no glyph.
        for(char c = '!'; c <= '~'; c++)
        {
            characters.append(c);
        }

        this.font = new Hashtable();

        for(int i = 0; i < characters.length(); i++)
        {
            final char c = characters.charAt(i);
            final Image glyph = Image.createImage(deviceFont.charWidth(c), deviceFont.getHeight());
            final Graphics g = glyph.getGraphics();

            g.setFont(deviceFont);
            g.setColor(0x00333333);
            g.drawChar(c, 0, 0, Graphics.LEFT | Graphics.TOP);

            this.font.put(String.valueOf(c), glyph);
        }
    }
}
