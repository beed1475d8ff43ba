import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Image;

/**
 * Loads a PNG resource into memory, can overwrite entries of its PLTE chunk, and then rewrites
 * that chunk's CRC so Image.createImage accepts the changed bytes.
 */
public class SpriteLoader {
    private static boolean crcReady = false;

    /**
     * This table is filled the first time crc32 runs, not when the class loads.
     */
    private static int[] crcTable = new int[256];

    protected byte[] data = null;
    protected int length = 0;

    protected int paletteOffset = 0;
    protected int paletteLength = 0;
    protected int idatOffset = 0;
    protected int idatLength = 0;

    /**
     * The palette holds entryCount records of 4 bytes each: a palette index, then red, green and
     * blue. For example, {0, r, g, b} replaces entry 0.
     */
    public SpriteLoader(String resourcePath, byte[] palette, int entryCount) {
        try {
            InputStream resourceStream = resourcePath.getClass().getResourceAsStream(resourcePath);
            DataInputStream input = new DataInputStream(resourceStream);

            int chunkType;
            // Counting starts at 8 so that the offsets include the skipped PNG signature and index
            // straight into data.
            length = 8;
            input.skipBytes(8);
            do {
                // The first word of each chunk is the length of its data.
                int chunkLength = input.readInt();
                chunkType = input.readInt();

                // PLTE chunk
                if (chunkType == 0x504c5445) {
                    // Chunk data starts 8 bytes into the chunk, after the length and type words.
                    paletteOffset = length + 8;
                    paletteLength = chunkLength;
                }

                // IDAT chunk
                if (chunkType == 0x49444154) {
                    // If there are several IDAT chunks, the values of the last one remain.
                    idatOffset = length + 8;
                    idatLength = chunkLength;
                }

                // A chunk is its data plus 12 bytes for the length, type and CRC. The length and
                // type are already read, so data plus 4 is skipped. A 48-byte PLTE chunk takes 60
                // bytes.
                length += chunkLength + 12;
                input.skipBytes(chunkLength + 4);
            } while (0x49454e44 != chunkType); // stop after the IEND chunk

            input.close();

            // The buffer covers everything up to and including IEND. The resource is opened a
            // second time because the first stream has already been read to that point.
            data = new byte[length];

            InputStream resourceStream2 = resourcePath.getClass().getResourceAsStream(resourcePath);
            DataInputStream input2 = new DataInputStream(resourceStream2);
            // readFully keeps reading until the buffer is full, as one read may return fewer bytes.
            input2.readFully(data);
            input2.close();
        } catch (IOException e) {
            String errorText = "ERROR while reading PNG " + resourcePath + ":" + e + "\n";
            System.err.print(errorText);
            // Errors are shown in an alert and not thrown again. If data was never allocated,
            // toImage returns null.
            Boxing.display.setCurrent(new Alert("ERROR", errorText, null, AlertType.ERROR));
        } catch (Exception e) {
            String errorText = "Error reading file: " + resourcePath + "\n" + e + "\n" + e.getMessage() + "\n";
            System.err.print(errorText);
            Boxing.display.setCurrent(new Alert("ERROR", errorText, null, AlertType.ERROR));
        }

        // An offset of 0 means no PLTE chunk was seen, because a real chunk cannot start there.
        // Without data, the file could not be read, and there is nothing to patch.
        if (0 != paletteOffset && null != data) {
            if (null != palette) {
                for (int paletteIndex = 0; paletteIndex < entryCount; ++paletteIndex) {
                    int sourceOffset = paletteIndex * 4;
                    // Each palette entry takes 3 bytes, so entry 2 occupies bytes 6 to 8 of the
                    // chunk data. The index byte is unsigned, as a palette has up to 256 entries.
                    int colorIndex = (0xff & palette[sourceOffset]) * 3;
                    // The first out-of-range record stops the loop, and the records after it are
                    // not applied.
                    if (colorIndex + 3 > paletteLength) {
                        System.err.print("\nWarning: Tried setting non-existent palette entry " + paletteIndex + " in " + resourcePath + "\n");
                        break;
                    }
                    int dataOffset = colorIndex + paletteOffset;
                    data[dataOffset] = palette[sourceOffset + 1];
                    data[dataOffset + 1] = palette[sourceOffset + 2];
                    data[dataOffset + 2] = palette[sourceOffset + 3];
                }
            }
            // rewrite the CRC of the PLTE chunk (type and data) after patching it
            int checksum = crc32(data, paletteOffset - 4, paletteLength + 4);
            // The CRC covers the type word and the data and is stored big-endian right after the
            // data. It is rewritten even when palette is null.
            data[paletteOffset + paletteLength] = (byte) (0xff & (checksum >> 24));
            data[paletteOffset + paletteLength + 1] = (byte) (0xff & (checksum >> 16));
            data[paletteOffset + paletteLength + 2] = (byte) (0xff & (checksum >> 8));
            data[paletteOffset + paletteLength + 3] = (byte) (0xff & checksum);
        }
    }

    public Image toImage() {
        if (null == data) {
            return null;
        }
        return Image.createImage(data, 0, length);
    }

    /**
     * Builds the reflected CRC-32 table with polynomial 0xedb88320, as used by PNG. Each entry is
     * the CRC of one byte value, worked out bit by bit.
     */
    private static void initCrcTable() {
        for (int tableIndex = 0; tableIndex < 256; ++tableIndex) {
            int crc = tableIndex;
            for (int bitIndex = 0; bitIndex < 8; ++bitIndex) {
                if ((crc & 1) == 1) {
                    crc = 0xedb88320 ^ (crc >>> 1);
                } else {
                    crc >>>= 1;
                }
            }
            crcTable[tableIndex] = crc;
        }
        crcReady = true;
    }

    /**
     * Computes the CRC-32 of bytes[offset, offset + length). The register starts at all ones and
     * is inverted at the end, and >>> keeps the sign bit from spreading.
     */
    private static int crc32(byte[] bytes, int offset, int length) {
        if (!crcReady) {
            initCrcTable();
        }

        int checksum = 0xffffffff;
        int endOffset = offset + length;

        for (int index = offset; index < endOffset; ++index) {
            // The mask is needed because bytes are signed and would otherwise sign-extend.
            checksum = crcTable[0xff & (checksum ^ bytes[index])] ^ (checksum >>> 8);
        }

        return 0xffffffff ^ checksum;
    }
}
