/*
 * Turns a bitmap into one ESC/POS raster print command: an 8-byte header, then the image packed
 * one bit per pixel, row by row.
 */
package com.VelteRia.myapplication;

import android.graphics.Bitmap;
import android.graphics.Color;

public class Utils {

    /* Comando ESC/POS GS v 0 (imagen raster): un bit por pixel, los pixeles oscuros se imprimen */
    public static byte[] decodeBitmap(Bitmap bmp) {
        int width = bmp.getWidth();
        int height = bmp.getHeight();
        // Rows are padded to whole bytes: a width of 10 gives 2 bytes and a width of 384 gives 48.
        int bytesPorFila = (width + 7) / 8;
        byte[] command = new byte[8 + bytesPorFila * height];
        command[0] = 0x1D;
        command[1] = 0x76;
        command[2] = 0x30;
        command[3] = 0;
        // Sizes are stored low byte first: a height of 300 is written as 44 and then 1.
        command[4] = (byte) (bytesPorFila % 256);
        command[5] = (byte) (bytesPorFila / 256);
        command[6] = (byte) (height % 256);
        command[7] = (byte) (height / 256);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int pixel = bmp.getPixel(x, y);
                int gris = (int) (0.299 * Color.red(pixel) + 0.587 * Color.green(pixel) + 0.114 * Color.blue(pixel));
                // Pixels that are mostly transparent stay blank, however dark their colour is.
                if (Color.alpha(pixel) > 127 && gris < 128) {
                    // The leftmost pixel of each byte is its high bit: x = 10 sets mask 0x20 in
                    // byte 1 of its row.
                    command[8 + y * bytesPorFila + x / 8] |= (byte) (0x80 >> (x % 8));
                }
            }
        }
        return command;
    }
}
