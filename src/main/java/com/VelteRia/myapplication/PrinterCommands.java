package com.VelteRia.myapplication;

/* Comandos ESC/POS que usa Cl_Imprimir.print_image */
public class PrinterCommands {
    /* ESC 3 n: espacio entre lineas de n puntos */
    public static final byte[] SET_LINE_SPACING_24 = {0x1B, 0x33, 24};
    public static final byte[] SET_LINE_SPACING_30 = {0x1B, 0x33, 30};
    /* ESC * 33 nL nH: imagen de 24 puntos, doble densidad, 384 columnas */
    public static final byte[] SELECT_BIT_IMAGE_MODE = {0x1B, 0x2A, 33, (byte) 0x80, 0x01};
    public static final byte[] FEED_LINE = {10};
}
