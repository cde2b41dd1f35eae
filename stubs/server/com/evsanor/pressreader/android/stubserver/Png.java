/*
 * Part of the stand-in delivery server (see DeliveryServer): writes the small placeholder PNG images it
 * serves (issue thumbnails, country flags), plain RGB bands, with the JDK only.
 */
package com.evsanor.pressreader.android.stubserver;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

final class Png {

    private Png() {
    }

    /**
     * A width x height image of horizontal bands: band i fills rows from heights[i - 1] (0 for the
     * first) up to heights[i], in colors[i] (0xRRGGBB); the last band fills the rest.
     */
    static byte[] bands(int width, int height, int[] colors, int[] heights) {
        try {
            ByteArrayOutputStream pixels = new ByteArrayOutputStream();
            DeflaterOutputStream deflater = new DeflaterOutputStream(pixels);
            byte[] row = new byte[1 + width * 3];
            for (int y = 0; y < height; y++) {
                int band = 0;
                while (band < heights.length && y >= heights[band]) {
                    band++;
                }
                int color = colors[Math.min(band, colors.length - 1)];
                row[0] = 0; // no filter
                for (int x = 0; x < width; x++) {
                    row[1 + x * 3] = (byte) (color >> 16);
                    row[2 + x * 3] = (byte) (color >> 8);
                    row[3 + x * 3] = (byte) color;
                }
                deflater.write(row);
            }
            deflater.close();

            ByteArrayOutputStream out = new ByteArrayOutputStream();
            out.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
            ByteArrayOutputStream header = new ByteArrayOutputStream();
            DataOutputStream headerData = new DataOutputStream(header);
            headerData.writeInt(width);
            headerData.writeInt(height);
            headerData.writeByte(8); // bit depth
            headerData.writeByte(2); // truecolor
            headerData.writeByte(0);
            headerData.writeByte(0);
            headerData.writeByte(0);
            chunk(out, "IHDR", header.toByteArray());
            chunk(out, "IDAT", pixels.toByteArray());
            chunk(out, "IEND", new byte[0]);
            return out.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
        DataOutputStream stream = new DataOutputStream(out);
        byte[] name = type.getBytes(StandardCharsets.US_ASCII);
        CRC32 crc = new CRC32();
        crc.update(name);
        crc.update(data);
        stream.writeInt(data.length);
        stream.write(name);
        stream.write(data);
        stream.writeInt((int) crc.getValue());
    }
}
