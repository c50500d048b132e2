/*
 * Wraps text into lines once, in the constructor, and shows it either a page at a time or, when
 * scrolling is set, as one clipped block shifted up by scrollOffset. advance and draw both branch
 * on scrolling, so the flag chooses the mode on each call.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class PagedText
{
    public ClippedDrawable font;
    public String text;
    public int width;
    public int height;
    public int linesPerPage;
    public int pageCount;
    public int pageIndex;
    public short[][] lines;
    public int scrollOffset;
    public int scrollStep;
    public boolean scrolling;
    
    public PagedText(final String text, final int width, final int height, final ClippedDrawable font) {
        super();
        this.scrollStep = 1;
        this.scrolling = false;
        this.font = font;
        this.text = text;
        this.width = width;
        this.height = height;
        this.lines = this.font.allocateLines(this.text, this.width);
        // E.g. height 100 with line height 12 and baseline 2 gives 7 lines per page; a height
        // smaller than one line gives 0, and the division below then throws ArithmeticException.
        this.linesPerPage = this.height / (this.font.getLineHeight() + this.font.getBaseline());
        this.pageCount = this.lines.length / this.linesPerPage;
        // Rounds up, e.g. 15 lines at 7 per page make 3 pages.
        if (this.lines.length % this.linesPerPage != 0) {
            ++this.pageCount;
        }
    }
    
    public final boolean advance() {
        if (this.scrolling) {
            this.scrollOffset += this.scrollStep;
            return false;
        }
        if (this.pageIndex < this.pageCount - 1) {
            ++this.pageIndex;
            return true;
        }
        return false;
    }

    public final int draw( Graphics g,  int x,  int y,  int alignment)
{
        if(this.scrolling)
        {
            g.setClip(x, y, this.width, this.height);
            return this.font.drawText(g, this.text, x, y - this.scrollOffset, this.width, 0xffff, alignment);
        }
        int firstLine = this.pageIndex * this.linesPerPage;
        int lineCount = this.lines.length - firstLine;
        // When the remaining lines fit, which happens on the last page, bit 2 is added to the
        // alignment.
        if(lineCount > this.linesPerPage)
            lineCount = this.linesPerPage;
        else
            alignment |= 2;
        return this.font.drawLines(g, this.text, x, y, this.width, this.height, alignment, firstLine, lineCount);
    }
}
