/*
 * Keeps the pages, three footer images and a current page index that wraps around in both
 * directions. next and previous move the index, and the getters read the page at it or beside it.
 * Every index step is taken modulo the page count, so the array must not be empty, or each call
 * throws ArithmeticException.
 */
import javax.microedition.lcdui.Image;

final class Carousel
{
    public final CarouselPage[] pages;
    public final Image footerLeft, footerRight, inactiveOverlay;
    /**
     * Stays within 0 to pages.length - 1 as long as only next and previous change it; starts at
     * the first page.
     */
    public int currentIndex;

    public Carousel(CarouselPage[] pages, Image footerLeft, Image footerRight, Image inactiveOverlay)
    {
        this.pages = pages;
        this.footerLeft = footerLeft;
        this.footerRight = footerRight;
        this.inactiveOverlay = inactiveOverlay;
        this.currentIndex = 0;
    }

    public final void next()
    {
        this.currentIndex = (this.currentIndex + 1) % this.pages.length;
    }

    public final void previous()
    {
        // The length is added before subtracting one because Java's % keeps the sign of the left
        // operand. With three pages and index 0, this gives (0 + 3 - 1) % 3 = 2, where (0 - 1) % 3
        // would give -1.
        this.currentIndex = (this.currentIndex + this.pages.length - 1) % this.pages.length;
    }

    public final CarouselPage getCurrentPage()
    {
        return this.pages[this.currentIndex];
    }

    public final CarouselPage getPreviousPage()
    {
        return this.pages[(this.currentIndex + this.pages.length - 1) % this.pages.length];
    }

    public final CarouselPage getNextPage()
    {
        return this.pages[(this.currentIndex + 1) % this.pages.length];
    }
}
