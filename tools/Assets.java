/*
 * Builds the game's resource files in code and writes them into one directory. Screen layouts are
 * assembled with the Screen builder into a name table followed by the screen records. The sprite
 * rectangles come from shared tables (BODY, PLAYER_SPRITE, legFrame, opponentFrame) that both the
 * drawing code and sequences() read, so the sheet and the binary tables stay in step. The font is
 * rasterised from DejaVu Sans into a hand-built two-entry palette PNG. sequences() flattens POSES
 * and ANIMS into fixed-size byte tables.
 */
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

import javax.imageio.ImageIO;

/**
 * Writes the game's resources: the screen layouts (/boxing.rsg), the animation tables
 * (/sequences.bin), the bitmap font (/font2.png, drawn from DejaVu Sans) and the placeholder
 * sheets (/boxingMisc.png and the eight /gp*Head.png, plain colours).
 *
 * Run: java -Djava.awt.headless=true tools/Assets.java src/main/resources
 */
public class Assets
{
    static final int WHITE = 0xffffff;
    static final int YELLOW = 0xffff00;
    static final int BLACK = 0x000000;
    /**
     * Passed as the align value by item and text, while LEFT and RIGHT go into the flags field
     * instead.
     */
    static final int NONE = 0xff00ff;
    /**
     * Used by text and row as control flags, for example row puts LEFT on the label and RIGHT on
     * the value.
     */
    static final int LEFT = 0x0002;
    static final int RIGHT = 0x0001;

    public static void main(String[] args) throws IOException
    {
        // The output directory is the first argument, or src/main/resources by default; if mkdirs
        // cannot create it, the failure shows up as an IOException from the first write.
        File dir = new File(args.length > 0 ? args[0] : "src/main/resources");
        dir.mkdirs();
        // Each file is built whole in memory and then written in a single call.
        write(new File(dir, "boxing.rsg"), screens());
        write(new File(dir, "sequences.bin"), sequences());
        write(new File(dir, "font2.png"), font());
        ImageIO.write(misc(), "png", new File(dir, "boxingMisc.png"));
        // The position of each name here is the index passed to head, and so it picks that sheet's
        // colour from head's table.
        String[] heads = { "Ice", "Busta", "Eminem", "Shaq", "Chill", "Fitty", "Yuku", "Snoop" };
        for (int i = 0; i < heads.length; i++)
        {
            ImageIO.write(head(i), "png", new File(dir, "gp" + heads[i] + "Head.png"));
        }
    }

    static void write(File file, byte[] data) throws IOException
    {
        // try-with-resources closes the file even when the write fails.
        try (FileOutputStream out = new FileOutputStream(file))
        {
            out.write(data);
        }
    }

    //
    // Screen layouts: the format that Menu.openEntry and the GameScreen constructor read.
    //
    static class Screen
    {
        String name;
        int flags;
        /**
         * Control records build up here, and their byte size decides where the next screen starts
         * in the table.
         */
        ByteArrayOutputStream controls = new ByteArrayOutputStream();
        /**
         * Number of controls added so far, written before them so a reader knows how many records
         * follow.
         */
        int count;

        Screen(String name, int flags)
        {
            this.name = name;
            this.flags = flags;
        }

        /**
         * Appends one control record and increments count; it returns this so that calls can be
         * chained.
         */
        Screen control(int type, int id, int flags, int color, int align, int x, int y, int w, int h, String text)
        {
            try
            {
                // Id, flags, colour and align take four bytes each, while type and the box take
                // one byte each, so only the low eight bits of those survive: 128 is stored as
                // 0x80.
                DataOutputStream out = new DataOutputStream(controls);
                out.writeInt(id);
                out.writeInt(flags);
                out.writeInt(color);
                out.writeInt(align);
                out.writeByte(type);
                out.writeByte(x);
                out.writeByte(y);
                out.writeByte(w);
                out.writeByte(h);
                // writeUTF writes a two-byte length and then the bytes, and it throws on text
                // longer than 65535 encoded bytes.
                out.writeUTF(text);
            }
            catch (IOException e)
            {
                // DataOutputStream declares IOException even over a byte array, so the exception
                // is rethrown unchecked and the builder methods can chain without a throws clause.
                throw new RuntimeException(e);
            }
            count++;
            return this;
        }

        // a selectable item, centred, one line high
        Screen item(int id, int y, String caption)
        {
            return control(0, id, 0, WHITE, NONE, 0, y, 128, 12, caption);
        }

        // a text, wrapped to its box
        Screen text(int id, int flags, int color, int x, int y, int w, int h, String text)
        {
            return control(1, id, flags, color, NONE, x, y, w, h, text);
        }

        Screen title(String text)
        {
            // Every title uses id 200, so ids cannot tell one title from another.
            return text(200, 0, YELLOW, 0, 1, 128, 11, text);
        }

        // a left label and a right-aligned value on one line
        Screen row(int id, int y, String label)
        {
            // The label takes id 201, which static labels share, and the value starts as "0" in
            // the right-hand 60 pixels. For example, row(122, 35, "Points") puts a 201 label at x
            // 4 and a 122 value at x 64, both at y 35.
            return text(201, LEFT, WHITE, 4, y, 64, 11, label).text(id, RIGHT, WHITE, 64, y, 60, 11, "0");
        }
    }

    static byte[] screens() throws IOException
    {
        // List order is file order; openEntry looks screens up by name, so the order here only
        // changes the offsets.
        List<Screen> list = new ArrayList<>();
        list.add(new Screen("Splash1", 0).text(202, 0, BLACK, 4, 58, 120, 11, "BOXING"));
        list.add(new Screen("Splash2", 0).text(202, 0, BLACK, 4, 58, 120, 11, "BOXING"));
        list.add(new Screen("Splash3", 0).text(202, 0, BLACK, 4, 52, 120, 22, "Get in the ring"));
        list.add(new Screen("mainMenu", 1).title("BOXING")
            .item(101, 28, "New Game").item(105, 44, "Continue").item(103, 60, "Options")
            .item(102, 76, "Help").item(104, 92, "Exit"));
        list.add(new Screen("pauseMenu", 1).title("Paused")
            .item(112, 40, "Resume").item(132, 58, "Combos").item(107, 76, "Quit"));
        list.add(new Screen("charSelDlg", 1).title("Trainer")
            .text(116, LEFT, YELLOW, 34, 12, 90, 11, "")
            .text(201, LEFT, WHITE, 34, 23, 48, 11, "Speed").text(201, LEFT, WHITE, 34, 34, 48, 11, "Power")
            .text(201, LEFT, WHITE, 4, 52, 120, 11, "Combo:").text(130, LEFT, WHITE, 4, 64, 120, 11, "")
            .text(201, 0, WHITE, 4, 82, 120, 11, "< > to choose")
            .item(126, 106, "OK"));
        list.add(new Screen("optionsMenu", 1).title("Options")
            .item(138, 44, "Music ON").item(139, 62, "Vibrate ON"));
        list.add(new Screen("helpMenu", 1).title("Help")
            .item(115, 40, "Controls").item(114, 58, "Tips").item(136, 76, "About"));
        list.add(new Screen("resultsLostDlg", 1).title("You Lost")
            .text(141, 0, WHITE, 4, 12, 120, 22, "")
            .row(122, 35, "Points").row(121, 46, "Bonus").row(123, 57, "Total")
            .text(106, 0, YELLOW, 4, 68, 120, 11, "Try again?")
            .item(113, 80, "Rematch").item(125, 94, "Continue").item(108, 108, "Main Menu"));
        list.add(new Screen("resultsWonDlg", 1).title("You Won!")
            .row(122, 30, "Points").row(121, 42, "Bonus").row(123, 54, "Total")
            .item(108, 80, "Main Menu").item(125, 96, "Continue"));
        list.add(new Screen("matchInfoDlg", 1).title("Next Fight")
            .text(116, LEFT, YELLOW, 4, 12, 120, 11, "").text(117, LEFT, WHITE, 32, 28, 94, 11, "")
            .text(201, LEFT, WHITE, 4, 46, 72, 11, "Speed").text(201, LEFT, WHITE, 4, 57, 72, 11, "Power")
            .text(201, LEFT, WHITE, 4, 68, 72, 11, "Stamina")
            .item(105, 100, "Fight"));
        list.add(new Screen("saveGameDlg", 1).title("Save")
            .text(202, 0, WHITE, 4, 30, 120, 33, "Save your game before the next fight?")
            .item(125, 90, "Save"));
        list.add(new Screen("champMatchDlg", 1).title("Champ Match")
            .text(127, 0, WHITE, 4, 16, 120, 66, "")
            .item(126, 100, "OK"));
        list.add(new Screen("circuitWonDlg", 1).title("Circuit Won")
            .text(128, 0, YELLOW, 4, 42, 120, 33, "")
            .text(121, 0, WHITE, 4, 76, 120, 11, "New combo:").text(130, 0, WHITE, 4, 88, 120, 11, "")
            .item(129, 108, "Continue"));
        list.add(new Screen("controlsDlg", 1).title("Controls")
            .text(202, LEFT, WHITE, 4, 13, 120, 77,
                "Fire/5: jab *\nUp/2: hook +\nDown/8: upper ++\nLeft/4: dodge <<\nRight/6: dodge >>\nR soft: pause")
            .item(105, 100, "Next"));
        list.add(new Screen("gptips1Dlg", 1).title("Tips")
            .text(202, 0, WHITE, 4, 20, 120, 66, "Dodge left or right as a punch comes, then hit back.")
            .item(105, 100, "Next"));
        list.add(new Screen("gptips2Dlg", 1).title("Tips")
            .text(202, 0, WHITE, 4, 20, 120, 66, "Three moves in the order of a combo deal extra damage.")
            .item(105, 100, "Next"));
        list.add(new Screen("gameOverDlg", 1).title("Game Over")
            .row(123, 50, "Total")
            .item(108, 100, "Main Menu"));
        list.add(new Screen("vsScreenDlg", 1)
            .text(202, 0, YELLOW, 50, 16, 28, 11, "VS")
            .text(131, 0, WHITE, 4, 38, 120, 55, "")
            .item(105, 94, "Fight").item(132, 110, "Combos"));
        list.add(new Screen("comboLogDlg", 1).title("Combos")
            .text(133, 0, WHITE, 4, 24, 120, 11, "").text(134, 0, WHITE, 4, 40, 120, 11, "")
            .text(135, 0, WHITE, 4, 56, 120, 11, "")
            .item(105, 100, "OK"));
        String[] about = {
            "A boxing game for phones.",
            "Pick one of three trainers.",
            "Each trainer has his own speed and power.",
            "Beat eight fighters to win the circuit.",
            "Gang leaders wait at fights three, six and eight.",
            "Big wins unlock new combos.",
            "Save between fights and continue later.",
            "Options turn music and vibration on or off.",
            "The right soft key pauses a fight.",
            "The art in this build is placeholder.",
            "Thanks for playing."
        };
        for (int i = 0; i < about.length; i++)
        {
            // Names run from aboutMenu1Dlg to aboutMenu11Dlg; the "/11" in each title is fixed
            // text that matches the eleven strings above.
            list.add(new Screen("aboutMenu" + (i + 1) + "Dlg", 1).title("About " + (i + 1) + "/11")
                .text(202, 0, WHITE, 4, 20, 120, 66, about[i])
                .item(105, 100, "Next"));
        }
        list.add(new Screen("demoOverDlg", 1).text(202, 0, WHITE, 4, 40, 120, 22, "Demo over")
            .item(108, 100, "Main Menu"));
        list.add(new Screen("errorMenu", 1).text(202, 0, WHITE, 4, 40, 120, 22, "Error")
            .item(105, 100, "OK"));
        list.add(new Screen("ExitConfirm", 1).text(202, 0, WHITE, 4, 40, 120, 22, "Quit the game?")
            .item(104, 80, "Yes"));

        // header, table (name, absolute position; an empty name ends it), then the screens
        int position = 36;
        for (Screen s : list)
        {
            position += 6 + s.name.length();
        }
        // The closing entry, an empty name and a zero int, takes six bytes, so position now points
        // at the first screen record.
        position += 6;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // These 32 zero bytes plus the int after them are the 36-byte header counted above.
        out.write(new byte[32]);
        out.writeInt(0x10000000);
        for (Screen s : list)
        {
            out.writeUTF(s.name);
            out.writeInt(position);
            // Each record is flags, count and four fixed bytes (12 in all) plus its control bytes;
            // this must match the loop below byte for byte, or every later offset is wrong.
            position += 12 + s.controls.size();
        }
        out.writeUTF("");
        out.writeInt(0);
        for (Screen s : list)
        {
            out.writeInt(s.flags);
            out.writeInt(s.count);
            out.write(new byte[] { 0, 0, (byte) 128, (byte) 128 });
            s.controls.writeTo(out);
        }
        return bytes.toByteArray();
    }

    //
    // The placeholder sheet /boxingMisc.png: menu art (SCREENS.md) and the fight's sprites.
    //
    static final int[][] BODY = new int[8][];
    /**
     * Side of each square glove frame, 8 to 15; each sits in a 16-pixel column at y 116, so no
     * size may go past 16.
     */
    static final int[] GLOVE_SIZE = { 10, 12, 16, 10, 12, 14, 16, 8 };
    // the player's glove sprites, per trainer row: big, small, wide, tall
    static final int[][] PLAYER_SPRITE = { { 0, 0, 20, 20 }, { 22, 0, 14, 14 }, { 38, 0, 22, 14 }, { 62, 0, 16, 22 } };
    /**
     * Top of the player's glove rows. Each trainer's row starts 24 lower than the last, and t = 2
     * ends at 164 + 48 + 22 = 234, inside the 236-pixel sheet.
     */
    static final int PLAYER_ROW = 164;

    static
    {
        for (int i = 0; i < 8; i++)
        {
            BODY[i] = new int[] { 32 * (i % 4), 36 + 40 * (i / 4), 32, 5 == i ? 20 : 40 };
        }
    }

    /**
     * Frames 0..7 are bodies and 8..15 are gloves; any index of 16 or more repeats from 0 by
     * recursion, so 20 gives body 4 and 24 gives the glove at x 0 of size 10. A negative index
     * reaches BODY and throws.
     */
    static int[] opponentFrame(int i)
    {
        if (i < 8)
        {
            return BODY[i];
        }
        if (i < 16)
        {
            int s = GLOVE_SIZE[i - 8];
            return new int[] { 16 * (i - 8), 116, s, s };
        }
        return opponentFrame(i - 16);
    }

    /**
     * Each column is held for three frames, and the four columns repeat every 12. For example,
     * frame 7 gives column 2 at x 64; type 0 uses y 132 and type 1 uses y 148.
     */
    static int[] legFrame(int type, int frame)
    {
        return new int[] { 32 * ((frame / 3) % 4), 132 + 16 * type, 30, 16 };
    }

    static BufferedImage misc()
    {
        // Vertical bands from top to bottom: menu pieces 0..35, bodies 36..115, gloves 116..131,
        // legs 132..163, player gloves 164..235.
        BufferedImage image = new BufferedImage(128, 236, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(0x101018));
        g.fillRect(0, 0, 128, 236);
        fill(g, 0x26267a, 39, 0, 12, 8);          // backdrop tile
        fill(g, 0x3030a0, 39, 0, 12, 1);
        fill(g, 0x30d030, 117, 0, 5, 8);          // meter block
        fill(g, 0xffd000, 102, 0, 15, 11);        // focus marker, left
        fill(g, 0xff8000, 102, 11, 15, 11);       // focus marker, right
        int[] trainers = { 0x4080ff, 0x40c040, 0xc040c0 };
        for (int t = 0; t < 3; t++)
        {
            fill(g, trainers[t], 20 * t, 8, 20, 20);   // portraits
        }
        fill(g, 0xe03030, 0, 28, 50, 4);          // opponent's health
        fill(g, 0x30e030, 0, 32, 50, 4);          // player's health
        int[] bodies = { 0xc08050, 0xb87848, 0xd89060, 0xe07060, 0xa07040, 0xc08050, 0xe0b070, 0xf06050 };
        for (int i = 0; i < 8; i++)
        {
            int[] r = BODY[i];
            fill(g, bodies[i], r[0], r[1], r[2], r[3]);
            // Shorts cover the bottom eight rows of each body, which is 8 of frame 5's 20 rows.
            fill(g, 0x2040c0, r[0], r[1] + r[3] - 8, r[2], 8);   // shorts
        }
        int[] gloves = { 0xc02020, 0xd03030, 0xf04040, 0xa01818, 0xe02828, 0xf03838, 0xff5050, 0x901010 };
        for (int i = 8; i < 16; i++)
        {
            int[] r = opponentFrame(i);
            fill(g, gloves[i - 8], r[0], r[1], r[2], r[3]);
        }
        for (int type = 0; type < 2; type++)
        {
            for (int j = 0; j < 4; j++)
            {
                // legFrame(type, 3 * j) returns column j. The gap between the legs shifts and
                // widens with j, for example j = 3 draws an 8-wide gap at x offset 12.
                int[] r = legFrame(type, 3 * j);
                fill(g, type == 0 ? 0xb07040 : 0x704020, r[0], r[1], r[2], r[3]);
                fill(g, 0x000000, r[0] + 10 + 2 * (j % 2), r[1], 6 + 2 * (j / 2), r[3]);   // the gap
            }
        }
        int[] playerGloves = { 0x2060ff, 0x20b020, 0xb020b0 };
        for (int t = 0; t < 3; t++)
        {
            for (int[] r : PLAYER_SPRITE)
            {
                // Every trainer row repeats the same four sprite rectangles; only the colour
                // differs.
                fill(g, playerGloves[t], r[0], PLAYER_ROW + 24 * t + r[1], r[2], r[3]);
            }
        }
        g.dispose();
        return image;
    }

    // a head sheet: 17 frames of 20x20, six a row, one colour per opponent, a shade per frame
    static final int[] HEAD_SHADE = { 0, 8, 0, -24, 16, 48, 64, -48, 32, 24, 0, 0, 0, 0, 0, 0, 0 };

    static BufferedImage head(int opponent)
    {
        int[] colours = { 0x80c0ff, 0xffc080, 0xffe0a0, 0x805030, 0xa0ffa0, 0x604020, 0xffff80, 0x906040 };
        // Six 20-pixel frames to a row make 120 pixels wide, and 17 frames need three rows, so 60
        // pixels high.
        BufferedImage image = new BufferedImage(120, 60, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        for (int i = 0; i < 17; i++)
        {
            int c = colours[opponent];
            int s = HEAD_SHADE[i];
            // Red moves by the full shade and green and blue by half. For example, 0x80c0ff with
            // shade 64 gives red 192, green 224, and blue 255 + 32 clamped to 255; s / 2 truncates
            // toward zero, so -24 gives -12.
            int r = clamp((c >> 16) + s), gr = clamp(((c >> 8) & 0xff) + s / 2), b = clamp((c & 0xff) + s / 2);
            // A dark square first, then an 18x18 fill one pixel in, which leaves a one-pixel
            // border around each frame.
            fill(g, 0x202020, 20 * (i % 6), 20 * (i / 6), 20, 20);
            fill(g, (r << 16) | (gr << 8) | b, 20 * (i % 6) + 1, 20 * (i / 6) + 1, 18, 18);
        }
        g.dispose();
        return image;
    }

    static int clamp(int v)
    {
        // Keeps a shaded channel within 0..255, so it cannot spill into the next byte when the
        // channels are packed.
        return Math.max(0, Math.min(255, v));
    }

    static void fill(Graphics2D g, int rgb, int x, int y, int w, int h)
    {
        g.setColor(new Color(rgb));
        g.fillRect(x, y, w, h);
    }

    //
    // The font: 84 glyphs, '!'..'Z' then 'a'..'z', in 10x11 cells, 28 a row, in palette entry 0
    // with the rest transparent; each glyph fits its width in Boxing.charWidths.
    //
    static final byte[] CHAR_WIDTHS = { 5, 7, 9, 10, 10, 10, 3, 6, 6, 10, 10, 5,
        5, 3, 6, 8, 6, 8, 8, 8, 8, 8, 8, 8, 8, 4, 10, 6, 10, 6, 10, 10, 10, 8, 8,
        8, 8, 7, 9, 8, 4, 7, 8, 7, 10, 8, 9, 8, 9, 8, 8, 8, 8, 10, 10, 8, 8, 7, 8,
        8, 8, 8, 8, 6, 8, 8, 4, 6, 7, 4, 10, 8, 8, 8, 8, 6, 8, 6, 8, 9, 10, 8, 8,
        7 };

    static byte[] font() throws IOException
    {
        // Three rows of 11-pixel cells by 28 cells of 10 pixels, so 33 by 280, enough for 84
        // glyphs.
        boolean[][] ink = new boolean[33][280];
        Font face = new Font("DejaVu Sans", Font.BOLD, 11);
        for (int index = 0; index < 84; index++)
        {
            // Indexes 0..57 map to '!' (0x21) through 'Z' (0x5a), and 58..83 map to 'a' through
            // 'z'.
            char ch = (char) (index < 58 ? 0x21 + index : 0x61 + index - 58);
            // One column of each glyph's width is left blank as spacing, so a width of 8 leaves 7
            // columns for ink.
            int room = CHAR_WIDTHS[index] - 1;
            BufferedImage glyph = new BufferedImage(40, 11, BufferedImage.TYPE_BYTE_GRAY);
            Graphics2D g = glyph.createGraphics();
            g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
            g.setFont(face);
            java.awt.font.GlyphVector vector = face.createGlyphVector(g.getFontRenderContext(), String.valueOf(ch));
            java.awt.Rectangle bounds = vector.getPixelBounds(null, 0, 0);
            // Only glyphs wider than their room are squeezed, and only horizontally: bounds 12
            // wide in a room of 9 give scale 0.75. Narrower glyphs keep their size.
            double scale = bounds.width > room ? room / (double) bounds.width : 1.0;
            AffineTransform at = new AffineTransform();
            // Centres the scaled ink in its room and cancels the glyph's left bearing; y 9 is the
            // baseline inside the 11-pixel cell.
            at.translate((room - bounds.width * scale) / 2 - bounds.x * scale, 9);
            at.scale(scale, 1);
            g.setTransform(at);
            g.setColor(Color.WHITE);
            g.drawString(String.valueOf(ch), 0, 0);
            g.dispose();
            // For example, index 30 sits at column 2 of row 1, so x 20, y 11.
            int cellX = 10 * (index % 28), cellY = 11 * (index / 28);
            for (int y = 0; y < 11; y++)
            {
                for (int x = 0; x < room; x++)
                {
                    // Grey above 110 of 255 counts as ink. Columns past room stay blank, and
                    // anything drawn outside the 40x11 scratch image is lost.
                    ink[cellY + y][cellX + x] = glyph.getRaster().getSample(x, y, 0) > 110;
                }
            }
        }
        return indexedPng(ink);
    }

    // A 1-bit palette PNG: ink in entry 0 (white), the rest entry 1 (magenta, transparent). It is
    // written by hand, since ImageIO puts the transparent entry first.
    static byte[] indexedPng(boolean[][] ink) throws IOException
    {
        // stride is bytes per row at one bit per pixel, rounded up, so 280 pixels give 35.
        int height = ink.length, width = ink[0].length, stride = (width + 7) / 8;
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        for (boolean[] row : ink)
        {
            // Each scanline starts with filter byte 0 (no filtering), which the zero-filled array
            // already holds.
            byte[] line = new byte[1 + stride];
            for (int x = 0; x < width; x++)
            {
                if (!row[x])
                {
                    // Pixels are packed left to right from the high bit. A set bit selects entry 1
                    // (transparent) and a clear bit selects entry 0 (ink).
                    line[1 + x / 8] |= (byte) (0x80 >> (x % 8));
                }
            }
            raw.write(line);
        }
        ByteArrayOutputStream idat = new ByteArrayOutputStream();
        // DeflaterOutputStream writes a zlib stream, the form PNG's IDAT data takes; closing it
        // flushes the last block before idat is read.
        try (DeflaterOutputStream z = new DeflaterOutputStream(idat))
        {
            raw.writeTo(z);
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.write(new byte[] { (byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n' });
        ByteArrayOutputStream header = new ByteArrayOutputStream();
        DataOutputStream h = new DataOutputStream(header);
        h.writeInt(width);
        h.writeInt(height);
        // Bit depth 1 and colour type 3 (indexed), then compression, filter and interlace method
        // 0.
        h.write(new byte[] { 1, 3, 0, 0, 0 });
        chunk(out, "IHDR", header.toByteArray());
        // Two entries of three bytes, six bytes in all, which is the palette length RulesTest
        // expects SpriteLoader to find in this font.
        chunk(out, "PLTE", new byte[] { (byte) 255, (byte) 255, (byte) 255, (byte) 255, 0, (byte) 255 });
        // Entry 0 is fully opaque and entry 1 fully transparent.
        chunk(out, "tRNS", new byte[] { (byte) 255, 0 });
        chunk(out, "IDAT", idat.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return bytes.toByteArray();
    }

    static void chunk(DataOutputStream out, String type, byte[] data) throws IOException
    {
        // As PNG requires, the CRC covers the type and the data but not the length; the int cast
        // keeps the low 32 bits for writeInt.
        CRC32 crc = new CRC32();
        crc.update(type.getBytes("US-ASCII"));
        crc.update(data);
        out.writeInt(data.length);
        out.writeBytes(type);
        out.write(data);
        out.writeInt((int) crc.getValue());
    }

    //
    // /sequences.bin: the shared tables, then one record per opponent, as Boxing.loadSequences
    // and Boxing.loadSequence read them (shorts little-endian).
    //
    // the player's poses: left glove x, y, sprite, right glove x, y, sprite, the scene's lean
    static final int[][] POSES = {
        { 26, 96, 0, 82, 96, 0, 0 },      // guard
        { 46, 66, 1, 82, 96, 0, 0 },      // jab '*'
        { 26, 96, 0, 64, 62, 1, 0 },      // hook '+'
        { 8, 98, 0, 62, 98, 0, 18 },      // dodge '<<'
        { 46, 98, 0, 100, 98, 0, -18 },   // dodge '>>'
        { 26, 96, 0, 58, 58, 3, 0 },      // uppercut '++'
        { 22, 104, 0, 86, 104, 0, 3 },    // hurt
        { 20, 112, 2, 86, 112, 2, 0 },    // down
        { 12, 72, 3, 100, 72, 3, 0 },     // win
    };

    // the opponent's animations, a step each: body frame, ticks, body x, body y,
    // head frame, left glove, right glove, cue (1 strike, 2 guard), glove spread, glove y
    static final int[][][] ANIMS = {
        { { 0, 2, 0, 0, 0, 8, 8, 0, 18, 8 }, { 1, 2, 0, 1, 1, 8, 8, 0, 18, 9 }, { 0, 2, 0, 0, 0, 8, 8, 0, 18, 8 }, { 1, 2, 0, 1, 1, 8, 8, 0, 17, 9 } },
        { { 4, 3, 0, 2, 3, 12, 12, 2, 7, 0 }, { 4, 3, 0, 2, 3, 12, 12, 2, 7, 1 } },
        { { 0, 2, -2, 0, 4, 9, 8, 0, 20, 8 }, { 2, 1, -3, 2, 4, 10, 8, 1, 8, 20 }, { 0, 2, 0, 0, 0, 8, 8, 0, 18, 8 } },
        { { 0, 2, 2, 0, 4, 8, 9, 0, 20, 8 }, { 2, 1, 3, 2, 4, 8, 10, 1, 8, 20 }, { 0, 2, 0, 0, 0, 8, 8, 0, 18, 8 } },
        { { 0, 3, -4, 0, 4, 9, 8, 0, 26, 4 }, { 2, 1, 3, 2, 4, 14, 8, 1, 4, 14 }, { 0, 2, 0, 0, 0, 8, 8, 0, 18, 8 } },
        { { 4, 3, 0, 4, 4, 8, 11, 0, 16, 26 }, { 2, 1, 0, -2, 4, 8, 14, 1, 2, 6 }, { 0, 2, 0, 0, 0, 8, 8, 0, 18, 8 } },
        { { 3, 2, 0, -2, 5, 11, 11, 0, 22, 14 }, { 3, 2, 2, 0, 5, 11, 11, 0, 22, 12 }, { 0, 1, 0, 0, 0, 8, 8, 0, 18, 8 } },
        { { 4, 2, 0, 3, 3, 12, 12, 2, 7, 0 }, { 4, 1, 0, 2, 3, 12, 12, 2, 7, 1 } },
        { { 7, 2, -5, 0, 6, 11, 11, 0, 24, 16 }, { 7, 2, 5, 1, 6, 11, 11, 0, 24, 16 }, { 7, 2, -3, 2, 6, 11, 11, 0, 22, 14 }, { 3, 2, 0, 0, 5, 11, 11, 0, 20, 12 } },
        { { 7, 2, 0, 0, 6, 11, 11, 0, 22, 14 }, { 3, 2, 0, 8, 7, 11, 11, 0, 22, 18 }, { 5, 4, 0, 30, 7, 11, 11, 0, 24, 4 } },
        { { 6, 3, 0, 0, 8, 12, 12, 0, 20, -12 }, { 6, 3, 0, -2, 8, 12, 12, 0, 20, -14 } },
        { { 0, 2, -2, 0, 4, 9, 8, 0, 20, 8 }, { 2, 1, -3, 2, 4, 10, 8, 1, 8, 20 }, { 0, 1, 0, 0, 4, 8, 9, 0, 18, 8 }, { 2, 1, 3, 2, 4, 8, 10, 1, 8, 20 }, { 0, 2, 0, 0, 0, 8, 8, 0, 18, 8 } },
        { { 0, 4, -5, 0, 4, 9, 8, 0, 28, 2 }, { 2, 1, 3, 2, 4, 14, 8, 1, 4, 14 }, { 0, 3, 0, 0, 0, 8, 8, 0, 18, 8 } },
        { { 0, 2, -2, 0, 4, 9, 8, 0, 20, 8 }, { 0, 2, 0, 0, 0, 8, 8, 0, 18, 8 } },
        { { 0, 2, -2, 0, 4, 9, 8, 0, 20, 8 }, { 2, 1, -3, 2, 4, 10, 8, 1, 8, 20 }, { 0, 2, 0, 0, 4, 8, 9, 0, 24, 4 }, { 2, 1, 3, 2, 4, 8, 14, 1, 4, 14 }, { 0, 2, 0, 0, 0, 8, 8, 0, 18, 8 } },
        { { 0, 2, 0, 2, 4, 13, 8, 0, 14, 18 }, { 2, 1, 0, 4, 4, 13, 8, 1, 6, 26 }, { 0, 2, 0, 0, 0, 8, 8, 0, 18, 8 } },
        { { 0, 1, -2, 0, 4, 9, 8, 0, 20, 8 }, { 2, 1, -3, 2, 4, 10, 8, 1, 8, 20 }, { 0, 1, 0, 0, 0, 8, 8, 0, 18, 8 } },
        { { 0, 1, 2, 0, 4, 8, 9, 0, 20, 8 }, { 2, 1, 3, 2, 4, 8, 10, 1, 8, 20 }, { 0, 1, 0, 0, 0, 8, 8, 0, 18, 8 } },
        { { 6, 3, 0, 0, 9, 12, 12, 0, 18, -4 }, { 0, 3, 0, 0, 9, 8, 8, 0, 18, 8 } },
    };

    static byte[] sequences() throws IOException
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // 17 samples of one sine period per type, with amplitude 1, 2 or 3 set by type % 3. For
        // example, type 2 at i = 4 gives round(3 * sin(8π/17)) = 3.
        for (int type = 0; type < 10; type++)                       // bodyOffsetX
        {
            for (int i = 0; i < 17; i++)
            {
                out.writeByte((int) Math.round((type % 3 + 1) * Math.sin(2 * Math.PI * i / 17)));
            }
        }
        for (int t = 0; t < 3; t++)                                 // legOffsetX
        {
            for (int f = 0; f < 18; f++)
            {
                // Two frames per pose, so frame f takes the lean of pose f / 2; the same 18 values
                // are repeated for each of the three trainers.
                out.writeByte(POSES[f / 2][6]);
            }
        }
        for (int axis = 0; axis < 2; axis++)                        // armOffsetX, then after legsShiftX armOffsetY
        {
            for (int t = 0; t < 3; t++)
            {
                for (int f = 0; f < 18; f++)
                {
                    // f % 2 picks the left glove (columns 0, 1) or the right (3, 4), and axis
                    // picks x or y; f = 3 is the jab's right glove, x 82, y 96.
                    out.writeByte(POSES[f / 2][3 * (f % 2) + axis]);
                }
            }
            // legsShiftX has to sit between the x and y arm tables, so it is written inside this
            // loop, right after axis 0.
            if (0 == axis)
            {
                int[] shuffle = { 0, 1, 2, 1, 0, -1, -2, -1, 0, 1, 0, -1 };
                for (int type = 0; type < 2; type++)                // legsShiftX
                {
                    for (int f = 0; f < 12; f++)
                    {
                        // Type 1 doubles the shuffle, so f = 2 gives 4.
                        out.writeByte(shuffle[f] * (type + 1));
                    }
                }
            }
        }
        for (int t = 0; t < 3; t++)                                 // frameSetA, B, C
        {
            for (int f = 0; f < 18; f++)
            {
                // Column 2 or 5 of the pose picks a PLAYER_SPRITE rectangle, moved down to the
                // trainer's row; t = 1, f = 2 (jab, left glove, sprite 1) gives 22, 188, 14, 14.
                int[] r = PLAYER_SPRITE[POSES[f / 2][3 * (f % 2) + 2]];
                shorts(out, r[0], PLAYER_ROW + 24 * t + r[1], r[2], r[3]);
            }
        }
        for (int type = 0; type < 2; type++)                        // legFrameSetA, B
        {
            for (int f = 0; f < 12; f++)
            {
                // 12 frames per leg type, cycling through the four drawn columns at three frames
                // each.
                shorts(out, legFrame(type, f));
            }
        }
        for (int column = 0; column < 4; column++)                  // opponentAnimFrame, Duration, OffsetX, OffsetY
        {
            // These are the first four step fields, shared by all opponents. Empty steps get -1
            // (stored as 0xff) in the frame column and 0 in the others.
            animTable(out, column, 0, column == 0 ? -1 : 0);
        }
        for (int i = 0; i < 25; i++)                                // opponentFrames
        {
            // 25 frames: bodies 0..7, gloves 8..15, bodies again for 16..23, and glove 8's
            // rectangle at 24, through opponentFrame's wrap.
            shorts(out, opponentFrame(i));
        }
        // Each opponent record has a fixed size: two bytes, 17 head rectangles of 8 bytes, and six
        // tables of 19 x 15 = 285 bytes, 1848 bytes in all.
        for (int opponent = 0; opponent < 8; opponent++)
        {
            out.writeByte(opponent);                                // bodyType
            // Leg type alternates 0 and 1 from one opponent to the next.
            out.writeByte(opponent % 2);                            // legType
            for (int i = 0; i < 17; i++)                            // headFrames: the head sheet
            {
                shorts(out, 20 * (i % 6), 20 * (i / 6), 20, 20);
            }
            for (int column = 4; column < 10; column++)             // frameIndexA .. animYOffset
            {
                // Only column 8, the glove spread, changes per opponent, by -1, 0 or 1 from
                // opponent % 3; opponent 5 turns a spread of 18 into 19. Empty steps get 0.
                animTable(out, column, column == 8 ? opponent % 3 - 1 : 0, 0);
            }
        }
        return bytes.toByteArray();
    }

    /**
     * Writes a 19 x 15 byte grid, one row per animation, and pads steps past an animation's end
     * with the value named unused; add applies only to real steps. Values outside -128..127 lose
     * their high bits in writeByte.
     */
    static void animTable(DataOutputStream out, int column, int add, int unused) throws IOException
    {
        for (int a = 0; a < 19; a++)
        {
            for (int s = 0; s < 15; s++)
            {
                out.writeByte(s < ANIMS[a].length ? ANIMS[a][s][column] + add : unused);
            }
        }
    }

    static void shorts(DataOutputStream out, int... values) throws IOException
    {
        for (int v : values)
        {
            out.writeByte(v & 0xff);
            out.writeByte((v >> 8) & 0xff);
        }
    }
}
