/*
 * Keeps a tree of on-screen widgets (images, wrapped text blocks and selectable indicator labels)
 * along with static focus, font and paint state shared by all of them. Constructors attach each
 * widget to its parent or to the root list. paintAll walks that tree, setting a clip for each
 * widget before its children draw. Input goes through dispatchEvent to a given widget or to the
 * focused one. handleEvent updates flags and, for indicators, reports a select to the parent as
 * WGT_EVENT_CHILD_CLICKED. Fonts are built lazily by getFont and cached per id, so
 * setFontResources has to run before any text or indicator widget is created.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Stack;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Menu {
    // flags and defaults
    public static boolean repaintNeeded = false;
    public static boolean enabled = false;
    /**
     * Widgets with no parent, painted in insertion order by paintAll; each one removes itself from
     * this list on dispose.
     */
    protected static Vector rootWidgets = new Vector();
    // private
    private static Menu focused = null;
    /**
     * Widgets that lost focus to a later requestFocus; releaseFocus pops them back, and a widget
     * appears here at most once because requestFocus removes it before pushing.
     */
    private static Stack focusStack = new Stack();
    /**
     * One cached renderer per font id, searched by getFont; the compact list is used when a
     * widget's flags hold 0x0800.
     */
    private static Vector regularFonts = new Vector();
    private static Vector compactFonts = new Vector();
    /**
     * These stay null until setFontResources runs, and getFont returns null while the matching
     * path is null.
     */
    private static String regularFontPath = null;
    private static String compactFontPath = null;
    private static int regularCellWidth;
    private static int compactCellWidth;
    private static int regularCellHeight;
    private static int compactCellHeight;
    private static int regularSpacing;
    private static int compactSpacing;
    private static byte[] regularWidths;
    private static byte[] compactWidths;


    public static int defaultColor = 0xffffff;
    protected Menu parent;
    public int controlId;
    public int x;
    public int y;
    public int width;
    public int height;
    public int flags;

    protected Vector children = new Vector();
    protected Image image = null;
    protected String text = null;
    protected TextRenderer font = null;
    protected int fontKey;
    /**
     * paintSelf treats 0xff00ff as no fill, so a widget with this background draws only its image
     * or text.
     */
    protected int backgroundColor = 0xff00ff;
    protected int foregroundColor;
    /**
     * Filled by TextRenderer.splitLines with a start and end pair per line, followed by one pair
     * holding the widest line's width and 0.
     */
    protected int[] lineOffsets;
    public int lineCapacity;
    /**
     * Number of wrapped lines for text widgets; image widgets store their vertical draw offset
     * here instead, and paintSelf draws the image that many pixels higher.
     */
    public int lineCount = 0;
    /**
     * Set by a fire key-down on an indicator and required before a key-up counts as a select.
     */
    protected boolean pressed = false;
    protected boolean active = false;


    /**
     * Shared tail of the constructors: stores geometry, attaches the widget to its parent's child
     * list or to rootWidgets, and raises repaintNeeded. It runs last, so a text widget's setText
     * relies on width and flags stored earlier in its constructor.
     */
    private void init(Menu parent, int controlId, int x, int y, int width, int height, int flags) {
        this.parent = parent;
        this.controlId = controlId;
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.flags = flags;

        if (null == this.parent) {
            rootWidgets.addElement(this);
        } else {
            this.parent.addChild(this);
        }
        repaintNeeded = true;
    }

    public Menu() {
    }

    // image
    public Menu(Menu parent, int controlId, int x, int y, int width, int height, int flags, Image image, int drawOffset) {
        this.image = image;
        this.lineCount = drawOffset;

        // An image smaller than the given box is centred in it and the box shrinks to the image: a
        // 20-pixel-wide image in a 40-pixel box moves x right by 10 and sets width to 20. A larger
        // image keeps the box, and the clip set in paint crops it.
        if (this.image.getWidth() < width) {
            x += (width - this.image.getWidth()) / 2;
            width = this.image.getWidth();
        }
        if (this.image.getHeight() < height) {
            y += (height - this.image.getHeight()) / 2;
            height = this.image.getHeight();
        }

        init(parent, controlId, x, y, width, height, flags | 0x8000);
        active = true;
    }

    // text
    public Menu(Menu parent, int controlId, int x, int y, int width, int height, int flags, int textFontKey, int textBackgroundColor, String textValue) {
        fontKey = textFontKey;
        backgroundColor = textBackgroundColor;
        font = getFont(fontKey, (0x0800 == (0x0800 & flags)));
        // Number of lines that fit the box height, at least 1; height 25 with 12-pixel cells gives
        // 2.
        lineCapacity = height / font.getCellHeight();
        if (lineCapacity <= 0) {
            lineCapacity = 1;
        }
        // Two slots per line, plus the trailing width pair that splitLines writes after the last
        // line.
        lineOffsets = new int[2 + 2 * lineCapacity];
        // setText below wraps to width and checks flags before init stores them, so both are set
        // here first.
        this.width = width;
        this.flags = flags;

        setText(textValue);

        init(parent, controlId, x, y, width, height, flags | 0x8000);
        active = true;
    }




    // indicators
    public Menu(Menu parent, int controlId, int x, int y, int width, int height, int flags, int indicatorFontKey, int indicatorBackgroundColor, int indicatorForegroundColor, String indicatorValue) {

        // Indicators store their text directly rather than through setText, so lineCount stays 0
        // and paintSelf draws the label centred as one string.
        text = indicatorValue;
        fontKey = indicatorFontKey;
        backgroundColor = indicatorBackgroundColor;
        foregroundColor = indicatorForegroundColor;
        pressed = false;
        font = getFont(fontKey, (0x0800 == (0x0800 & flags)));



        init(parent, controlId, x, y, width, height, flags | WGT_INDICATOR);
        active = true;
    }


    public static void disposeAll() {
        if(null == rootWidgets)
        {
            return;
        }
        // Each dispose removes the widget from rootWidgets, so taking the first element repeatedly
        // empties the list.
        while (!rootWidgets.isEmpty())
        {
            ((Menu) rootWidgets.firstElement()).dispose();
        }
    }

    /**
     * Disposes the subtree, detaches this widget, removes it from focusStack and gives up the focus
     * if it has it. A null children list afterwards makes paint skip the widget.
     */
    public void dispose() {



        image = null;
        text = null;
        lineOffsets = null;
        // Removing this widget from focusStack before releaseFocus stops releaseFocus from popping
        // the widget being disposed back into focus.
        focusStack.removeElement(this);
        releaseFocus(this);

        // A child's dispose calls removeChild on this widget, so the first element changes on
        // every pass and the loop ends once the list is empty.
        while ((null != children) && !children.isEmpty())
        {
            ((Menu) children.firstElement()).dispose();
        }
        children = null;

        if (null == parent) {
            rootWidgets.removeElement(this);
        } else if (null != parent) {
            parent.removeChild(this);
        }
        parent = null;

        font = null;

        GameController.unschedule(this);
    }

    public void addChild(Menu child) {
        children.addElement(child);
    }

    public boolean removeChild(Menu child) {
        return children.removeElement(child);
    }

    public void setText(String value) {
        text = value;
        // Only non-indicator widgets wrap; lineCount 0 makes paintSelf draw the text as a single
        // centred string.
        if ((0 == (flags & WGT_INDICATOR)) && (null != text)) {
            lineCount = font.splitLines(text, lineOffsets, width, lineCapacity, false);
        } else {
            lineCount = 0;
        }
    }

    public static void paintAll(Graphics g) {
        // A runtime exception from any widget ends the whole pass silently instead of reaching the
        // caller.
        try
        {

            int count = rootWidgets.size();

            for (int index = 0; index < count; index++)
            {

                ((Menu) rootWidgets.elementAt(index)).paint(g);
            }
        } catch (RuntimeException e) {
        }
    }

    public void paint(Graphics g) {

        // Hidden, inactive and disposed widgets (children is null after dispose) draw nothing, and
        // their children are skipped too.
        if ((0 != (flags & WGT_HIDDEN)) || (null == children) || !active) {
            return;
        }

        // setClip replaces the clip rather than intersecting it, so each child sets its own bounds
        // and is not cropped by this widget.
        g.setClip(x, y, width, height);
        paintSelf(g);

        try
        {
            int count = children.size();

            for (int index = 0; index < count; index++)
            {
                ((Menu) children.elementAt(index)).paint(g);
            }
        }
        catch (RuntimeException e) {}

    }

    public synchronized void paintSelf(Graphics g) {
        if (!active) {
            return;
        }

        // paintIndicator draws the focus markers and resets both colours to 0xff00ff, so an
        // indicator never fills its box below.
        if (WGT_INDICATOR == (flags & WGT_INDICATOR)) {
            paintIndicator(g);
        }

        int foreColor;
        if (null != image) {
            g.drawImage(image, x, y - lineCount, Graphics.TOP | Graphics.LEFT);
            return;
        }

        // The foreground colour is used only for a focused indicator; every other widget fills
        // with backgroundColor.
        if ((WGT_FOCUS | WGT_INDICATOR) == (flags & (WGT_FOCUS | WGT_INDICATOR))) {
            // focused foreground
            foreColor = foregroundColor;
        } else {
            // unfocused background
            foreColor = backgroundColor;
        }

        if (0xff00ff != foreColor) {
            if (0 != (flags & WGT_DIMMED)) {
                // Halves each RGB byte; the mask first clears each byte's lowest bit so no bit
                // shifts into the byte below, so 0xffffff becomes 0x7f7f7f.
                foreColor = (0x00fefefe & foreColor) >> 1;
            }
            g.setColor(foreColor);
            g.fillRect(x, y, width, height);
        }

        if ((null == text) || (null == font)) {
            return;
        }

        if (0 == lineCount) {
            // centred horizontally and vertically
            font.drawText(g, x + (width / 2), y + (height / 2), text, -1, 10);
        } else {
            int cursorX;
            int alignFlags;
            if (0 != (flags & WGT_ALIGN_RIGHT)) {
                cursorX = x + width;
                alignFlags = 4; // right-aligned
            } else if (0 != (flags & WGT_ALIGN_LEFT)) {
                cursorX = x + 2;
                alignFlags = 0; // left-aligned
            } else {
                cursorX = x + width / 2;
                alignFlags = 2; // centred
            }
            // Centres the block of lines vertically: height 40 with 2 lines of 10-pixel cells
            // starts drawing at y + 10.
            int cursorY = y + (height - lineCount * font.getCellHeight()) / 2;

            for (int lineIndex = 0; lineIndex < lineCount; ++lineIndex) {
                font.drawText(g, cursorX, cursorY, text.substring(lineOffsets[lineIndex * 2], lineOffsets[lineIndex * 2 + 1]), -1, alignFlags);
                cursorY += font.getCellHeight();
            }
        }
    }

    public void repaint() {
        Boxing.gameCanvas.repaint(x, y, width, height);
    }

    /**
     * Returns 1 when the event was handled and 0 when it falls through, which tells dispatchEvent
     * callers whether the widget consumed it.
     */
    public synchronized int handleEvent(int eventId, int arg0, int arg1) {

        switch (eventId) {



            case WGT_EVENT_ENABLE:
                // 0xc000 covers WGT_DIMMED together with bit 0x8000; a nonzero arg0 updates the
                // flags without requesting a repaint.
                flags &= ~0xc000;
                if (0 == arg0) {
                    repaint();
                }

                return 1;



            case WGT_EVENT_DISABLE:
                // Sets WGT_DIMMED and bit 0x8000; paintSelf then draws the fill at half
                // brightness.
                flags |= 0xc000;
                if (0 == arg0) {
                    repaint();
                }

                return 1;



            case WGT_EVENT_FOCUS:

                if (0 == (flags & WGT_FOCUS)) {
                    flags |= WGT_FOCUS;
                    repaint();
                }

                return 1;



            case WGT_EVENT_BLUR:
                pressed = false;
                if (0 != (flags & WGT_FOCUS)) {
                    flags &= ~WGT_FOCUS;
                    repaint();
                }

                return 1;



            case WGT_EVENT_SET_VISIBLE:

                // An arg0 of 0 hides the widget and any other value shows it; a repaint is
                // requested only when the hidden bit actually changes.
                if (0 == arg0) {
                    if (0 == (flags & WGT_HIDDEN)) {
                        flags |= WGT_HIDDEN;
                        repaint();
                    }

                } else if (0 != (flags & WGT_HIDDEN)) {
                    flags &= ~WGT_HIDDEN;
                    repaint();
                }

                return 1;
            case WGT_EVENT_MOVE:
            case WGT_EVENT_RESIZE:

                // Repainting both before and after the change invalidates the old rectangle as
                // well as the new one.
                repaint();

                if (WGT_EVENT_MOVE == eventId) {
                    x = arg0;
                    y = arg1;
                } else {
                    width = arg0;
                    height = arg1;
                }
                repaint();

                return 1;



            case WGT_EVENT_ACTIVATE:
                pressed = false;

                return 1;



            case WGT_EVENT_KEY_DOWN:
                // Only an active indicator records a press, and only for the FIRE game action in
                // arg0 or the key code '5' in arg1; anything else ends with return 0.
                if (!active || (0 == (flags & WGT_INDICATOR)) || ((arg0 != Canvas.FIRE) && (arg1 != '5'))) {
                    break;
                }
                pressed = true;
                return 1;



            // Key-up reaches the select handling only after a recorded press. A select (the left
            // soft key) triggers without one.
            case WGT_EVENT_KEY_UP:
                if (!active || !pressed) {
                    break;
                }
            case WGT_EVENT_KEY_SELECT:

                if (!active || (0 == (flags & WGT_INDICATOR))) {
                    break;
                }
                // Clearing pressed before notifying means a later key-up without a new key-down is
                // ignored.
                pressed = false;

                // The parent learns which child was chosen from controlId in arg0.
                if (null != parent) {
                    parent.handleEvent(WGT_EVENT_CHILD_CLICKED, controlId, pressed ?
                        1 : 0);
                }

                // Returns 1 even when there is no parent to notify.
                return 1;



            default:
                break;
        }
        return 0;
    }

    /**
     * With A focused, requestFocus(B) pushes A, blurs it, focuses B and returns A; a later
     * releaseFocus(B) pops A and focuses it again. Asking for the widget that already has focus
     * returns it with no events sent.
     */
    public static Menu requestFocus(Menu focusedWidget) {

        if (focusedWidget == focused) {
            return focused;
        }

        if (null != focused) {
            // Removing before pushing keeps one entry per widget, so a widget that loses focus
            // several times is restored only once.
            focusStack.removeElement(focused);

            focusStack.push(focused);

            focused.handleEvent(WGT_EVENT_BLUR, 0, 0);
        }
        Menu lastFocused = focused;

        focused = focusedWidget;

        focused.handleEvent(WGT_EVENT_FOCUS, 0, 0);

        return lastFocused;
    }

    public static void releaseFocus(Menu releasing) {

        // Only the current focus can release it; a call for any other widget does nothing.
        if (releasing != focused) {
            return;
        }
        focused.handleEvent(WGT_EVENT_BLUR, 0, 0);

        if (focusStack.empty()) {
            focused = null;
        } else {
            focused = (Menu) focusStack.pop();

            focused.handleEvent(WGT_EVENT_FOCUS, 0, 0);
        }
    }


    public static int dispatchEvent(Menu widget, int eventId, int arg0,int arg1) {
        try
        {
            // A null widget means the focused one; when there is neither, or when handling throws
            // a runtime exception, the result is 0, the same as for an unhandled event.
            if ((null == widget) && (null != focused)) {
                widget = focused;
            }

            if (null == widget) {

                return 0;
            }

            return widget.handleEvent(eventId, arg0, arg1);
        }
        catch (RuntimeException e) {


            return 0;
        }
    }



    /**
     * Must run before getFont can return a renderer; the width arrays are stored by reference and
     * passed to every renderer built later.
     */
    public static void setFontResources(String regularPath, int regularW, int regularH, int regularSpace, byte[] regularBytes, String compactPath, int compactW, int compactH, int compactSpace, byte[] compactBytes) {
        regularFontPath = regularPath;
        compactFontPath = compactPath;
        regularCellWidth = regularW;
        compactCellWidth = compactW;
        regularCellHeight = regularH;
        compactCellHeight = compactH;
        regularSpacing = regularSpace;
        compactSpacing = compactSpace;
        regularWidths = regularBytes;
        compactWidths = compactBytes;
    }

    /**
     * Returns the cached renderer for fontId from the regular or compact list, and on the first
     * request for that id creates and caches one; each distinct id loads its own sprite sheet.
     */
    public static TextRenderer getFont(int fontId, boolean compact) {
        if ((compact && null == compactFontPath) || (!compact && null == regularFontPath)) {
            return null;
        }
        Vector store;
        if (compact) {
            store = compactFonts;
        } else {
            store = regularFonts;
        }
        Enumeration enumeration = store.elements();
        while (enumeration.hasMoreElements()) {
            TextRenderer renderer = (TextRenderer) enumeration.nextElement();
            if (renderer.matchesId(fontId)) {
                return renderer;
            }
        }

        TextRenderer created;
        if (compact) {
            created = new TextRenderer(compactFontPath, compactCellWidth, compactCellHeight, compactSpacing, compactWidths, fontId);
        } else {
            created = new TextRenderer(regularFontPath, regularCellWidth, regularCellHeight, regularSpacing, regularWidths, fontId);
        }
        store.addElement(created);
        return created;
    }



    /**
     * Opens archivePath as a resource, skips 32 header bytes and requires a matching marker int,
     * then reads records of a UTF name and an int until entryName matches or an empty name ends
     * the list. On a match it skips that int minus the directory bytes counted so far and returns
     * the stream at that point. A missing resource, a wrong marker, a read error or no match gives
     * null.
     */
    public DataInputStream openEntry(String archivePath, String entryName) {
        InputStream input = archivePath.getClass().getResourceAsStream(archivePath);
        DataInputStream reader = new DataInputStream(input);
        if (input == null) {
            return null;
        }
        try {
            reader.skipBytes(32);
            if (0x10000000 != reader.readInt()) {
                return null;
            }
            long offset = 36L;
            String name;
            do {
                name = reader.readUTF();
                long size = reader.readInt();
                offset += 6 + name.length();
                if (0 == entryName.compareTo(name)) {
                    reader.skipBytes((int) (size - offset));
                    return reader;
                }
            } while (0 != name.length());
        } catch (IOException e) {
            return null;
        }
        return null;
    }


    // draws markers on either side of the label when focused
    private void paintIndicator(Graphics g) {
        // Clearing both colours to 0xff00ff here stops paintSelf from filling an indicator's box.
        backgroundColor = 0xff00ff;
        foregroundColor = 0xff00ff;

        if (WGT_FOCUS == (flags & WGT_FOCUS)) {
            int leftMarkerX;

            int rightMarkerX;



            // Markers sit 3 pixels outside the label, which is centred on x = 64: a 40-pixel label
            // puts the 15-pixel left marker at 26 and the right marker at 87.
            leftMarkerX = 64 - (font.measureWidth(text, -1) >> 1) - 15 - 3;
            rightMarkerX = 64 + (font.measureWidth(text, -1) >> 1) + 3;



            if (null != BoxingGame.miscImage) {
                g.setClip(leftMarkerX, y, 15, 11);
                // Each clip is one 15 by 11 marker cell; drawing miscImage 102 pixels to the left
                // shows the sheet from x 102, and the right marker comes from the row 11 pixels
                // lower.
                g.drawImage(BoxingGame.miscImage, leftMarkerX - 102, y, Graphics.TOP | Graphics.LEFT);
                g.setClip(rightMarkerX, y, 15, 11);
                g.drawImage(BoxingGame.miscImage, rightMarkerX - 102, y - 11, Graphics.TOP | Graphics.LEFT);
                // Restores the full 128 by 128 clip before paintSelf continues.
                g.setClip(0, 0, 128, 128);
            }
        } else {
            int leftMarkerX = 64 - (font.measureWidth(text, -1) >> 1) - 15 - 3;


            g.setClip(leftMarkerX, y, 15, 11);

            g.setClip(0, 0, 128, 128);
        }
    }

    /**
     * Layout and state bits kept in flags; bits 0x0800 (compact font) and 0x8000 are used as
     * literals elsewhere in this class.
     */
    public static final int WGT_ALIGN_RIGHT = 0x0001;
    public static final int WGT_ALIGN_LEFT = 0x0002;
    public static final int WGT_INDICATOR = 0x0004;
    public static final int WGT_HIDDEN = 0x1000;
    public static final int WGT_FOCUS = 0x2000;
    public static final int WGT_DIMMED = 0x4000;
    /**
     * Event ids passed to handleEvent: 0x01xx values change widget state, 0x02xx values carry key
     * input, and 0x0109 goes from an indicator to its parent.
     */
    public static final int WGT_EVENT_ENABLE = 0x0100;
    public static final int WGT_EVENT_DISABLE = 0x0101;
    public static final int WGT_EVENT_FOCUS = 0x0102;
    public static final int WGT_EVENT_BLUR = 0x0103;
    public static final int WGT_EVENT_SET_VISIBLE = 0x0104;
    public static final int WGT_EVENT_MOVE = 0x0105;
    public static final int WGT_EVENT_RESIZE = 0x0106;
    public static final int WGT_EVENT_ACTIVATE = 0x0107;

    public static final int WGT_EVENT_KEY_DOWN = 0x0201;
    public static final int WGT_EVENT_KEY_UP = 0x0202;
    public static final int WGT_EVENT_KEY_SELECT = 0x0206;
    public static final int WGT_EVENT_CHILD_CLICKED = 0x0109;
}
