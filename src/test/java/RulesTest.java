/*
 * Runs one copy of the game through Phone and uses reflection on its loaded classes to check the
 * rules the menu code keeps. The rules checked are how text wraps into offset pairs, how the font
 * palette is patched and its PNG checksum rewritten, that each font colour draws only that colour,
 * how focus moves and comes back, how screens are found in /boxing.rsg, and how timers are
 * counted. All tests share the game started before the class, so each one checks values relative
 * to what it finds or puts back what it changes.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.io.DataInputStream;
import java.lang.reflect.Method;
import java.util.zip.CRC32;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules that the menus rest on, in the running game.
 */
public class RulesTest
{
    static Phone phone;

    @BeforeClass
    public static void start() throws Exception
    {
        // One start for the whole class, so any state a test leaves behind is still there in the
        // next test, whatever order JUnit runs them in.
        phone = Phone.start();
    }

    static Object screen() throws Exception
    {
        // The last element of Menu's rootWidgets vector, which these tests use as the screen on
        // top; lastElement throws if the vector is empty.
        return ((java.util.Vector<?>) phone.get("Menu", "rootWidgets")).lastElement();
    }

    static Method method(String className, String name) throws Exception
    {
        // Matches by name only and returns the first match in getDeclaredMethods order, which is
        // unspecified, so a name with overloads could give any of them; setAccessible lets private
        // methods be invoked.
        for (Method m : phone.loader.loadClass(className).getDeclaredMethods())
        {
            if (m.getName().equals(name))
            {
                m.setAccessible(true);
                return m;
            }
        }
        throw new NoSuchMethodException(name);
    }

    @Test
    public void splitLinesWrapsAtTheLastSpaceBreaksAtNewlinesAndStopsAtMaxLines() throws Exception
    {
        Object font = phone.call("Menu", "getFont", 0xffffff, false);
        Method split = method("TextRenderer", "splitLines");
        Method width = method("TextRenderer", "measureWidth");
        String text = "ab cd ef";
        // Width of "ab cd ", used as the wrap limit so the first line fits exactly and "ef" has to
        // move to a second line.
        int abcd = (Integer) width.invoke(font, "ab cd ", -1);

        // wraps after "ab cd " and ends with the pair (widest line, 0)
        int[] lines = new int[8];
        // lines receives start and end offsets in pairs: (0,6) for "ab cd ", (6,8) for "ef", then
        // the widest width followed by 0; the return value counts lines, not array slots.
        assertEquals(2, split.invoke(font, text, lines, abcd, 3, false));
        assertArrayEquals(new int[] { 0, 6, 6, 8, abcd, 0, 0, 0 }, lines);

        // a newline breaks at once; "\r\n" is one break
        lines = new int[8];
        // The first line ends at 2 and the second starts at 4, after both "\r" and "\n"; a limit
        // of 200 keeps width wrapping out of this case.
        assertEquals(2, split.invoke(font, "ab\r\ncd", lines, 200, 3, false));
        assertArrayEquals(new int[] { 0, 2, 4, 6 }, java.util.Arrays.copyOf(lines, 4));

        // at maxLines it stops, without the closing pair
        lines = new int[8];
        // With maxLines 1 only the pair (0,6) is written, and the rest of the array stays zero.
        assertEquals(1, split.invoke(font, text, lines, abcd, 1, false));
        assertArrayEquals(new int[] { 0, 6, 0, 0 }, java.util.Arrays.copyOf(lines, 4));
    }

    @Test
    public void spriteLoaderPatchesThePaletteAndRewritesAValidCrc() throws Exception
    {
        // entry 0 is patched; entry 5 is past the font's two-entry palette and is not
        byte[] palette = { 0, 0x12, 0x34, 0x56, 5, 1, 2, 3 };
        // Each patch is four bytes, an entry index then three colour bytes, as the assert on entry
        // 0 shows; the last constructor argument matches the number of patches (2 here, 1 below).
        Object loader = phone.loader.loadClass("SpriteLoader").getConstructor(String.class, byte[].class, int.class)
            .newInstance("/font2.png", palette, 2);
        byte[] data = (byte[]) phone.get(loader, "data");
        int offset = (Integer) phone.get(loader, "paletteOffset");
        int length = (Integer) phone.get(loader, "paletteLength");
        // Two palette entries of three bytes each.
        assertEquals(6, length);
        assertArrayEquals(new byte[] { 0x12, 0x34, 0x56 }, java.util.Arrays.copyOfRange(data, offset, offset + 3));

        CRC32 crc = new CRC32();
        // The PNG chunk CRC covers the four type bytes just before the data plus the data itself,
        // and the stored value is the four bytes right after the data.
        crc.update(data, offset - 4, length + 4);
        int stored = new DataInputStream(new java.io.ByteArrayInputStream(data, offset + length, 4)).readInt();
        assertEquals((int) crc.getValue(), stored);
        // The patched and re-checksummed bytes must still decode to an image.
        assertNotNull(method("SpriteLoader", "toImage").invoke(loader));

        // entry 200, past this palette too, is not applied either
        loader = phone.loader.loadClass("SpriteLoader").getConstructor(String.class, byte[].class, int.class)
            .newInstance("/font2.png", new byte[] { (byte) 200, 1, 2, 3 }, 1);
        assertNotNull(method("SpriteLoader", "toImage").invoke(loader));
    }

    @Test
    public void eachFontColourDrawsItsGlyphsInThatColour() throws Exception
    {
        for (int colour : new int[] { 0x000000, 0xffff00 })
        {
            // A red background lets the check catch any pixel, outside the glyphs or at a blended
            // edge, that takes a third colour.
            Image image = Image.createImage(40, 20);
            Graphics g = image.getGraphics();
            g.setColor(0xff0000);
            g.fillRect(0, 0, 40, 20);
            method("TextRenderer", "drawText").invoke(phone.call("Menu", "getFont", colour, false), g, 2, 2, "OK", -1, 0);
            int[] pixels = new int[40 * 20];
            image.getRGB(pixels, 0, 40, 0, 0, 40, 20);
            java.util.Set<Integer> colours = new java.util.HashSet<>();
            for (int pixel : pixels)
            {
                colours.add(pixel & 0xffffff);
            }
            // Exactly two colours must appear: the red background and the requested font colour,
            // so glyph pixels are never mixed with the background.
            assertEquals(new java.util.HashSet<>(java.util.Arrays.asList(0xff0000, colour)), colours);
        }
    }

    @Test
    public void moveFocusSkipsHiddenAndDisabledItemsAndWrapsAround() throws Exception
    {
        Object menu = screen();
        Method move = method("GameScreen", "moveFocus");
        // Each step moves down from the starting focus. Item 105, which lies between 101 and 103
        // on mainMenu, never takes focus, and after 104 the focus wraps to 101.
        int[] expected = { 103, 102, 104, 101 };
        for (int id : expected)
        {
            move.invoke(menu, 0, 1);
            assertEquals(id, phone.get(phone.get(menu, "focusedChild"), "controlId"));
        }
        // Stepping up from 101 wraps back to the last item, 104.
        move.invoke(menu, 0, -1);
        assertEquals(104, phone.get(phone.get(menu, "focusedChild"), "controlId"));

        // a disabled item is dimmed and takes no focus, until it is enabled again
        Object newGame = method("GameScreen", "findById").invoke(menu, 101);
        Method handle = method("Menu", "handleEvent");
        // Event 0x0101 sets the 0x4000 bit of the item's flags and event 0x0100 clears it again;
        // while the bit is set, moveFocus passes over the item.
        handle.invoke(newGame, 0x0101, 0, 0);
        assertEquals(0x4000, (Integer) phone.get(newGame, "flags") & 0x4000);
        // From 104 the next step now passes over 101 (and 105) and lands on 103.
        move.invoke(menu, 0, 1);
        assertEquals(103, phone.get(phone.get(menu, "focusedChild"), "controlId"));
        handle.invoke(newGame, 0x0100, 0, 0);
        assertEquals(0, (Integer) phone.get(newGame, "flags") & 0x4000);
        // With 101 enabled again, stepping up from 103 lands on it, which also puts the shared
        // menu back the way it was found.
        move.invoke(menu, 0, -1);
        assertEquals(101, phone.get(phone.get(menu, "focusedChild"), "controlId"));
    }

    @Test
    public void disposingTheFocusedWidgetGivesTheFocusBackToTheOneBefore() throws Exception
    {
        Object menu = screen();
        // A bare widget that is not on any screen. After dispose, focus must be back on the screen
        // that held it before requestFocus.
        Object widget = phone.loader.loadClass("Menu").getConstructor().newInstance();
        phone.call("Menu", "requestFocus", widget);
        method("Menu", "dispose").invoke(widget);
        assertSame(menu, phone.get("Menu", "focused"));
    }

    @Test
    public void openEntryFindsAScreenAndAnswersNullForAMissingOne() throws Exception
    {
        Method open = method("Menu", "openEntry");
        // The returned stream starts at the screen's record: mainMenu's flags (1), then its
        // control count (6, a title and five items, as Assets.screens writes them).
        DataInputStream mainMenu = (DataInputStream) open.invoke(screen(), "/boxing.rsg", "mainMenu");
        assertEquals(1, mainMenu.readInt());
        assertEquals(6, mainMenu.readInt());
        // A missing screen name and a missing file both give null rather than an exception.
        assertNull(open.invoke(screen(), "/boxing.rsg", "noSuchScreen"));
        assertNull(open.invoke(screen(), "/noSuchFile.rsg", "mainMenu"));
    }

    @Test
    public void timersTakeAtMostEightAndUnscheduleDropsEveryRegistration() throws Exception
    {
        Object widget = phone.loader.loadClass("Menu").getConstructor().newInstance();
        // Counts are taken relative to whatever the running game has already scheduled.
        int before = (Integer) phone.get("GameController", "count");
        phone.call("GameController", "schedule", widget, 100000);
        phone.call("GameController", "schedule", widget, 100000);
        // Scheduling the same widget twice adds two entries, so duplicates are not merged.
        assertEquals(before + 2, phone.get("GameController", "count"));
        phone.call("GameController", "unschedule", widget);
        assertEquals(before, phone.get("GameController", "count"));

        // Nine requests against a limit of eight: count ends at exactly eight, so requests past
        // the limit are dropped without an exception.
        for (int i = 0; i < 9; i++)
        {
            phone.call("GameController", "schedule", widget, 100000);
        }
        assertEquals(8, phone.get("GameController", "count"));
        // One unschedule removes every entry of this widget at once and returns count to its
        // starting value.
        phone.call("GameController", "unschedule", widget);
        assertEquals(before, phone.get("GameController", "count"));
    }
}
