/*
 * Breaks a string into lines that fit a pixel width and shows them one page of linesPerPage lines
 * at a time. The first constructor cuts purely by width. The second splits at newlines and wraps
 * at spaces, or hands scrolling text to a PagedText that then supplies page counts and drawing.
 * handleKey and navigate move pageIndex, isLastPage reports the end, and paint and paintAt draw
 * the current page through drawOutlinedText, which adds an outline and a per-character vertical
 * offset.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class WrappedText
{
    /**
     * Must be above 0, because updatePageCount divides by it.
     */
    public int linesPerPage;
    public static final Font measureFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);      // font used by paint
    public byte align;                              // 1-right, 3-center, otherwise left
    public Font font;                               // font used to draw the entire text
    public int color = 16777215;                    // the color of the text (white, by default)
    /**
     * Passed to the drawing helpers as the outline color; an outline is drawn only when it is
     * above 0.
     */
    public int shadowColorA;
    /**
     * Passed as the per-character vertical offset size; 0 draws each line in one piece.
     */
    public int shadowColorB;
    public int y;                                   // y coordinate of lines origin point
    public int x;                                   // x coordinate of lines origin point (left side)
    public int ticks;
    public int pageIndex;                           // page number currently presented
    public int pageCount;                           // pages in the text
    public PagedText scroller;
    public int lineHeight;                          // height occupied by each line
    public String[] lines;
    public boolean scrolling;
    public int lineWidth;                           // maximum width in pixels

    public WrappedText(final String text, final int x, final int y, final int lineWidth, final int lineHeight, final int linesPerPage, final Font font)
    {
        // Geometry must be set first, because wrapping reads this.font.
        this.setGeometry(x, y, lineWidth, lineHeight, linesPerPage, font);
        this.lines = wrapText(text, lineWidth, this.font);
        this.updatePageCount();
    }

    private static String[] wrapText(final String text, final int lineWidth, final Font font)
    {
        return splitByWidth(text, lineWidth, font);
    }

    /**
     * Breaks at any character. Each step measures from the line start through character i, and
     * once that width reaches lineWidth the line ends before i, which then starts the next line.
     * The final character closes the last line without being measured. With 6-pixel characters and
     * lineWidth 20, "abcdefg" gives "abc" (24 pixels at d) and "defg". Empty text gives no lines.
     */
    private static String[] splitByWidth(final String text, final int lineWidth, final Font font)
    {
        final int length = text.length();
        int startPos = 0;
        int endPos = 0;
        int width = 0;
        final Vector lines = new Vector();
        for (int i = 0; i < length; ++i)
        {
            boolean breakLine = false;
            if (i == length - 1)
            {
                endPos = i + 1;
                breakLine = true;
            }
            else
            {
                width = font.substringWidth(text, startPos, i - startPos + 1);
                if (width >= lineWidth)
                {
                    endPos = i;
                    breakLine = true;
                }
            }
            if (breakLine)
            {
                lines.addElement(text.substring(startPos, endPos));
                startPos = endPos;
            }
        }
        final String[] lineArray = new String[lines.size()];
        lines.copyInto(lineArray);
        return lineArray;
    }

    private void setLayout(final int lineWidth, final int lineHeight, final int linesPerPage, final Font font)
    {
        this.lineWidth = lineWidth;
        this.lineHeight = lineHeight;
        this.linesPerPage = linesPerPage;
        this.font = font;
    }

    public WrappedText(final String text, final int lineWidth, final int lineHeight, final Font font, final boolean scrolling, final ClippedDrawable clipper)
    {
        // Here lineHeight is the height of the whole area, and linesPerPage is how many lines fit
        // in it: 60 pixels with a 15-pixel font gives 4.
        final int linesPerPage = lineHeight / (scrolling ? (clipper.getLineHeight() + clipper.getBaseline()) : font.getHeight());
        this.setLayout(lineWidth, lineHeight, linesPerPage, font);
        this.scrolling = scrolling;
        if (!scrolling)
        {
            final int length = text.length();
            int pos = 0;
            int lineStart = 0;
            final Vector rawLines = new Vector();
            // Splits at each newline: "ab\n\ncd" gives "ab", "" and "cd", and a trailing newline
            // adds an empty last line.
            while (pos < length)
            {
                final String ch = text.substring(pos, pos + 1);
                if (ch.equals("\n"))
                {
                    rawLines.addElement(text.substring(lineStart, pos));
                    if (pos == length - 1)
                    {
                        rawLines.addElement("");
                    }
                    lineStart = pos + 1;
                    ++pos;
                }
                else if (++pos >= length)
                {
                    rawLines.addElement(text.substring(lineStart, pos));
                }
            }

            final Vector wrappedLines = new Vector();
            final String[] rawLineArray = new String[rawLines.size()];
            rawLines.copyInto(rawLineArray);
            for (int i = 0; i < rawLineArray.length; ++i)
            {
                // Blank lines are kept as they are, because wrapWords would return no line for
                // them.
                if (rawLineArray[i].length() == 0)
                {
                    wrappedLines.addElement(rawLineArray[i]);
                }
                else
                {
                    final String[] wrapped = wrapWords(rawLineArray[i], lineWidth, this.font);
                    for (int j = 0; j < wrapped.length; ++j)
                    {
                        wrappedLines.addElement(wrapped[j]);
                    }

                }
            }
            this.lines = new String[wrappedLines.size()];
            wrappedLines.copyInto(this.lines);
            wrappedLines.removeAllElements();
            this.updatePageCount();
        }
        else
        {
            // The scroller gets the page height in pixels. lines is only sized to the scroller's
            // line count, and page counts come from the scroller.
            this.scroller = new PagedText(text, lineWidth, linesPerPage * (clipper.getLineHeight() + clipper.getBaseline()), clipper);
            this.lines = new String[this.scroller.lines.length];
            this.pageCount = this.scroller.pageCount;
        }
    }

    /**
     * Works like splitByWidth but prefers word breaks. When the width is reached on a space, the
     * line ends after that space. Otherwise it ends after the last space seen on this line, or, if
     * there is none, before the current character, cutting the word. In "hello world" the limit
     * reached at 'r' breaks after the space at 5, giving "hello " and "world".
     */
    private static String[] wrapWords(final String text, final int lineWidth, final Font font)
    {
        final int length = text.length();
        int startPos = 0;
        int endPos = 0;
        int width = 0;
        int spacePos = 0;
        final Vector lines = new Vector();
        for (int i = 0; i < length; ++i)
        {
            boolean breakLine = false;
            final char c = text.charAt(i);
            if (i != length - 1)
            {
                if (c == ' ')
                {
                    spacePos = i;
                }
                width = font.substringWidth(text, startPos, i - startPos + 1);
                if (width >= lineWidth)
                {
                    if (c != ' ')
                    {
                        if (spacePos <= startPos)
                        {
                            endPos = i;
                        }
                        else
                        {
                            endPos = spacePos + 1;
                        }
                    }
                    else
                    {
                        endPos = i + 1;
                    }
                    breakLine = true;
                }
            }
            else
            {
                endPos = i + 1;
                breakLine = true;
            }

            if (breakLine)
            {
                lines.addElement(text.substring(startPos, endPos));
                startPos = endPos;
            }
        }

        final String[] lineArray = new String[lines.size()];
        lines.copyInto(lineArray);
        return lineArray;
    }

    private void setGeometry(final int x, final int y, final int lineWidth, final int lineHeight, final int linesPerPage, final Font font)
    {
        this.x = x;
        this.y = y;
        this.lineWidth = lineWidth;
        this.lineHeight = lineHeight;
        this.linesPerPage = linesPerPage;
        this.font = font;
    }

    /**
     * Ceiling division: 9 lines at 4 per page make 2 full pages plus one, so 3. Also returns to
     * the first page.
     */
    private void updatePageCount()
    {
        this.pageCount = this.lines.length / this.linesPerPage;
        if (this.lines.length % this.linesPerPage != 0)
        {
            ++this.pageCount;
        }
        this.pageIndex = 0;
    }

    /**
     * Parameters arrive in the order alignment, shadowColorA, color, shadowColorB, which differs
     * from the field order.
     */
    public final void setStyle(final byte alignment, final int shadowColorA, final int color, final int shadowColorB)
    {
        this.align = alignment;
        this.color = color;
        this.shadowColorA = shadowColorA;
        this.shadowColorB = shadowColorB;
    }

    public final boolean handleKey(final int key)
    {
        // Bit 262144 is the bit ControlFlags gives key code -5 and key 5, so that key also
        // advances alongside the given mask.
        if (ControlFlags.isPressed(key) || ControlFlags.isPressed(262144))
        {
            // Scrolling mode defers to the scroller and mirrors its page index.
            if (this.scrolling)
            {
                final boolean scrolled = this.scroller.advance();
                this.pageIndex = this.scroller.pageIndex;
                return scrolled;
            }
            else if (this.pageIndex < this.pageCount - 1)
            {
                // Otherwise steps one page and stops at the last; false means the page did not
                // change.
                ++this.pageIndex;
                return true;
            }
        }
        return false;
    }

    // navigates pages based on input and ui style
    public final boolean navigate(final int key, final byte style)
    {
        // Keys are Canvas game actions. Styles 0 and 2 behave alike: FIRE turns the page, and on
        // the last page it returns true instead, telling the caller the text is finished.
        if (style == 0)
        {
            if (key == Canvas.FIRE)
            {
                if (this.pageIndex >= this.pageCount - 1)
                {
                    return true;
                }
                ++this.pageIndex;
            }
        }
        else if (style == 1)
        {
            // Style 1 pages both ways: UP stops at the first page, and DOWN on the last page
            // returns true. Other keys and styles return false.
            switch (key)
            {
                case Canvas.UP:
                    if (this.pageIndex > 0)
                    {
                        --this.pageIndex;
                    }
                    break;
                case Canvas.DOWN:
                    if (this.pageIndex < this.pageCount - 1)
                    {
                        ++this.pageIndex;
                    }
                    else
                    {
                        return true;
                    }
                    break;
            }
        }
        else if (style == 2)
        {
            if (key == Canvas.FIRE)
            {
                if (this.pageIndex >= this.pageCount - 1)
                {
                    return true;
                }
                ++this.pageIndex;
            }
        }
        return false;
    }

    public final void paint(final Graphics g)
    {
        ++this.ticks;

        if (this.lines == null)
        {
            return;
        }
        g.setFont(this.font);

        for (int i = 0; i < this.linesPerPage; ++i)
        {
            // Picks the entries of the current page: with 4 lines per page, page 2 shows entries 8
            // to 11 and skips any past the end.
            final int drawLine = this.linesPerPage * this.pageIndex + i;
            if (drawLine < this.lines.length)
            {
                int alignDrawX = 0;
                switch (this.align)
                {
                    default:
                        alignDrawX = this.x;
                        break;
                    case 1:
                        // Right and centre alignment measure with measureFont, not this.font;
                        // centring halves the spare width with >> 1.
                        alignDrawX = this.x + this.lineWidth - measureFont.stringWidth(this.lines[drawLine]);
                        break;
                    case 3:
                        alignDrawX = this.x + ((this.lineWidth - measureFont.stringWidth(this.lines[drawLine])) >> 1);
                        break;
                }

                // Each slot sits lineHeight below the previous one.
                drawOutlinedText(g, this.lines[drawLine], alignDrawX, this.y + this.lineHeight * i, this.color, this.shadowColorA, this.shadowColorB);
            }
        }
    }

    public final boolean isLastPage()
    {
        boolean lastPage = false;
        if (!this.scrolling)
        {
            if (this.pageIndex == this.pageCount - 1)
            {
                lastPage = true;
            }
        }
        else if (this.pageIndex == this.scroller.pageCount - 1)
        {
            // Scrolling text is compared against the scroller's page count.
            lastPage = true;
        }
        return lastPage;
    }

    public final int paintAt(final Graphics g, final int x, int y)
    {
        if (!this.scrolling)
        {
            int alignDrawX = 0;
            boolean drawn = false;

            ++this.ticks;

            if (this.lines == null)
            {
                System.out.println(drawn);
                return y;
            }
            g.setFont(this.font);
            for (int i = 0; i < this.linesPerPage; ++i)
            {
                final int drawLine = this.linesPerPage * this.pageIndex + i;
                if (drawLine < this.lines.length)
                {
                    switch (this.align)
                    {
                        default:
                            alignDrawX = x;
                            break;
                        case 1:
                            // Unlike paint, alignment here measures with this.font.
                            alignDrawX = x + this.lineWidth - this.font.stringWidth(this.lines[drawLine]);
                            break;
                        case 3:
                            alignDrawX = x + ((this.lineWidth - this.font.stringWidth(this.lines[drawLine])) >> 1);
                            break;
                    }
                    drawn = true;
                    drawOutlinedText(g, this.lines[drawLine], alignDrawX, y, this.color, this.shadowColorA, this.shadowColorB);
                }

                // y advances by lineHeight - 20 for every slot of the page, drawn or not, and the
                // final value is returned; with lineHeight 35 and 4 lines it ends 60 lower.
                y += this.lineHeight - 20;
            }

            System.out.println(drawn);

            return y;
        }

        // Graphics anchor matching the alignment
        int anchor = 0;

        switch (this.align)
        {
            default:
                anchor = Graphics.LEFT | Graphics.TOP;
                break;
            case 1:
                anchor = Graphics.RIGHT | Graphics.TOP;
                break;
            case 3:
                anchor = Graphics.HCENTER | Graphics.TOP;
                break;
        }

        // Scrolling text is drawn by the scroller, which returns the y to continue from.
        return this.scroller.draw(g, x, y, anchor);
    }

    private static void drawText(final Graphics g, final String text, final int x, final int y, final int color, final int bgColor)
    {
        // Resets the clip to a 1000-pixel square from the origin, discarding any clip set earlier.
        g.setClip(0, 0, 1000, 1000);
        // A bgColor of 0 or less draws no outline. Otherwise the text is drawn in bgColor at the 8
        // one-pixel neighbours, then in color on top. Anchor 0 places the text by its top-left
        // corner.
        if (bgColor > 0)
        {
            g.setColor(bgColor);
            g.drawString(text, x - 1, y - 1, 0);
            g.drawString(text, x, y - 1, 0);
            g.drawString(text, x + 1, y - 1, 0);
            g.drawString(text, x - 1, y, 0);
            g.drawString(text, x + 1, y, 0);
            g.drawString(text, x - 1, y + 1, 0);
            g.drawString(text, x, y + 1, 0);
            g.drawString(text, x + 1, y + 1, 0);
        }
        g.setColor(color);
        g.drawString(text, x, y, 0);
    }

    private static void drawOutlinedText(final Graphics g, final String text, final int x, final int y, final int color, final int bgColor, final int outlineSize)
    {
        // With no offset size the whole string is drawn in one call.
        if (outlineSize == 0)
        {
            drawText(g, text, x, y, color, bgColor);
            return;
        }

        int phase = 0;
        // Characters are drawn one at a time, each placed at the width of the text before it as
        // measured with the small system font, and shifted vertically through the cycle -size, 0,
        // +size, 0. With size 2 the first four characters sit at y-2, y, y+2 and y. Since & binds
        // after +, the index is (i + phase) & 3.
        final int[] offsets = {-outlineSize, 0, outlineSize, 0};
        for (int i = 0; i < text.length(); ++i)
        {
            final int measureX = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL).substringWidth(text, 0, i);
            drawText(g, text.substring(i, i + 1), x + measureX, y + offsets[i + phase & 3], color, bgColor);
        }
    }

    static
    {
        measureFont.getHeight();
    }
}
