/*
 * Drives a Bluetooth receipt printer over an RFCOMM serial socket, writing text and images as
 * ESC/POS-style byte commands. findBT picks a paired device into mmDevice, either by the name in
 * ConectTo or from a fixed list of names. openBT connects to that device, keeps the output stream
 * in print and starts a background reader, and closeBT stops the reader and closes everything.
 * Every print method writes to print, so each needs a successful openBT first. Text lines start
 * with an ESC ! mode command, and some are padded with spaces from get_space to center them;
 * images are first turned into a map of dark pixels and then sent in bands.
 */
package com.VelteRia.myapplication;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.BitSet;
import java.util.Set;
import java.util.UUID;

public class Cl_Imprimir {

    BluetoothAdapter mBluetoothAdapter;


    BluetoothSocket mmSocket;
    /**
     * Printer chosen by findBT; openBT connects to whatever this holds when it is called.
     */
    BluetoothDevice mmDevice;
    /**
     * Output stream of the connected socket, set by openBT; every print method writes here.
     */
    OutputStream print;
    InputStream mmInputStream;
    Thread workerThread;
    byte[] readBuffer;
    int readBufferPosition;
    /**
     * Set by closeBT on the caller's thread and read by the reader thread, so it is volatile to
     * make the stop visible there.
     */
    volatile boolean stopWorker;
    String name="";
    String Empresa_name="Empresa OS";
    String Telefono="000-000-0000";
    String Direc="No definido";
    /**
     * Comma-separated names of paired devices; findBT appends to it on each call without clearing
     * it, so repeated calls repeat the names.
     */
    public String DtDiveces="";
    /**
     * When non-empty, findBT selects only the paired device with exactly this name instead of
     * using the built-in list.
     */
    public String ConectTo="";
    public String blueToodST="no";
    int s=0;
    public String errResult ="";
    public boolean deviceState=false;
    public String line="--------------------------------";
    Utils utils ;
    int mWidth = 0;
    int mHeight = 0;
    String mStatus="null";
    /**
     * Dark-pixel map filled by convertArgbToGrayscale with bit index row * width + column, and
     * read by print_image.
     */
    BitSet dots = null;

    String tex1="";
    String text2="";
    String clie_tel="";
    String clie_dir="";
    String clie_id="";
    String clie_cod="";
    String clie_ced="";






    /**
     * Gets the default adapter, asks the user to enable Bluetooth if it is off, then scans the
     * bonded devices to set mmDevice; if nothing matches, mmDevice keeps its previous value, null
     * at first, and openBT will then fail.
     */
    public  void findBT(Context cont){
        try {
            mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            utils = new Utils();
            if (mBluetoothAdapter == null) {
                Toast.makeText(cont,"no hay blotooth disponible",Toast.LENGTH_SHORT).show();
                blueToodST="no";
                return;
            }

            // Enabling is only requested through a system activity, and the scan below runs right
            // away without waiting for the user's answer.
            if (!mBluetoothAdapter.isEnabled()) {
                blueToodST="si";
                cont.startActivity(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));

            }


            Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();

            if(pairedDevices.size() > 0) {
                for (BluetoothDevice device : pairedDevices) {
                    // Devices without a name are skipped because every test below calls equals on
                    // the name.
                    if (device.getName() == null) continue;

                    // name ends up as the last named device in the set, and that is what the toast
                    // reports, not necessarily the device chosen as mmDevice.
                    name=device.getName();
                    DtDiveces=DtDiveces+device.getName()+",";

                    // With no target set, any device whose name is in this list is taken; if
                    // several match, the last one iterated wins.
                    if(ConectTo.equals("")){
                        if (device.getName().equals("BlueTooth Printer")) {
                            mmDevice = device;
                        }


                        if(device.getName().equals("ZEBRA MZ-220")){mmDevice=device;}
                        if(device.getName().equals("MTP-II")){mmDevice=device;}

                        if(device.getName().equals("PC900")){mmDevice=device;}
                        if(device.getName().equals("2C-P58-C")){mmDevice=device;}
                        if(device.getName().equals("LARASOFOFTS A2")){mmDevice=device;}
                    }else{
                        if(device.getName().equals(ConectTo)){mmDevice=device;}
                    }
                }
            }
             Toast.makeText(cont, "blutooth Conectado con "+name,Toast.LENGTH_SHORT).show();
        }
        catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Returns 1 when the RFCOMM connection is up and 0 otherwise, leaving the exception text in
     * errResult; the local s shadows the field of the same name.
     */
    public int openBT(Context contextCL) throws IOException {
        int s=0;
        errResult="";
        try {
            // This UUID is the well-known Bluetooth Serial Port Profile id that serial printers
            // listen on.
            UUID uuid = UUID.fromString("00001101-0000-1000-8000-00805f9b34fb"); //Standard SerialPortService ID
            mmSocket = mmDevice.createRfcommSocketToServiceRecord(uuid);
            // connect blocks until the link is made or fails; a null mmDevice from findBT ends up
            // in the catch as a NullPointerException.
            mmSocket.connect();
            print = mmSocket.getOutputStream();
            mmInputStream = mmSocket.getInputStream();
             // The reader needs mmInputStream, so it starts only after both streams are obtained.
             beginListenForData();

            deviceState=true;
            s=1;

        }catch (Exception e){
            deviceState=false;
            errResult=e.toString() ;
            e.printStackTrace();
            // The socket that did not connect is closed; a connected one from before stays
            try { if (mmSocket != null && !mmSocket.isConnected()) mmSocket.close(); } catch (IOException ignored) {}

        }
        return  s;
    }

    /**
     * Prints a short fixed header as a connection check; any write error is swallowed.
     */
    public void test_imprimir()  {
        try{

        center_title("Acme Impresiones");
        centrar_normal("Tel:000-000-000");
        centrar_normal("Ha conectado exitosamente");

        texto_norm(line);
        }catch (Exception e){}

    }






    /**
     * Decodes a drawable resource and writes the bytes built by Utils.decodeBitmap; returns "bien"
     * on success, "No source found" when decoding gives null, or the exception text.
     */
    public String printPhoto(Context cont,int img)  {
        String res="bien";

        try
        {
            Resources res1 = cont.getResources();
            Bitmap bmp = BitmapFactory.decodeResource(res1, img);

            if(bmp!=null)
            {
                byte[] command = Utils.decodeBitmap(bmp);
                print.write(command);
            }else{
                res="No source found";
                Log.e("Print Photo error", "the file isn't exists");
            }
        }
        catch(Exception e)
        {
            res=e.toString();
            e.printStackTrace();
            Log.e("PrintTools", "the file isn't exists");
        }
return  res;
    }

    /**
     * Prints a bitmap file in bands 24 dots high: for each band and each column it sends three
     * bytes, each holding 8 vertical dots with the top dot in the most significant bit. A missing
     * file prints nothing.
     */
    private void print_image(String path)  {
        try {

            File file = new File(path);
            if(file.exists())
            {      Bitmap bitmap = BitmapFactory.decodeFile(path);

                   // Fills dots, mWidth and mHeight; the loop below relies on dots using the same
                   // row-major indexing.
                   convertBitmap(bitmap);

                print.write(PrinterCommands.SET_LINE_SPACING_24);
                int offset = 0;
                while (offset < bitmap.getHeight()) {
                    print.write(PrinterCommands.SELECT_BIT_IMAGE_MODE);
                    for (int x = 0; x < bitmap.getWidth(); ++x) {
                        for (int k = 0; k < 3; ++k) {
                            byte slice = 0;
                            for (int b = 0; b < 8; ++b) {
                                // Row of this bit is the band start plus k * 8 plus b. Example:
                                // offset 24, k 1, b 3 gives y = (3 + 1) * 8 + 3 = 35.
                                int y = (((offset / 8) + k) * 8) + b;
                                int i = (y * bitmap.getWidth()) + x;
                                boolean v = false;
                                // BitSet.length is one past the last set bit, so indexes beyond
                                // it, including rows past the image bottom in the last band, read
                                // as white.
                                if (i < dots.length()) {
                                    v = dots.get(i);
                                }
                                slice |= (byte) ((v ? 1 : 0) << (7 - b));
                            }
                            print.write(slice);
                        }
                    }
                    offset += 24;
                    print.write(PrinterCommands.FEED_LINE);
                    print.write(PrinterCommands.FEED_LINE);
                    print.write(PrinterCommands.FEED_LINE);
                    print.write(PrinterCommands.FEED_LINE);
                    print.write(PrinterCommands.FEED_LINE);
                    print.write(PrinterCommands.FEED_LINE);


                }
                print.write(PrinterCommands.SET_LINE_SPACING_30);
            }
        }catch (Exception e){}
    }
  public String convertBitmap(Bitmap inputBitmap) {
      mWidth = inputBitmap.getWidth();
      mHeight = inputBitmap.getHeight();

      convertArgbToGrayscale(inputBitmap, mWidth, mHeight);
      mStatus = "ok";
      return mStatus;
  }

    /**
     * Marks dark pixels: each pixel becomes the luma 0.299R + 0.587G + 0.114B and is set in dots
     * when below 55. Example: gray (50, 50, 50) gives 50 and is set; (60, 60, 60) gives 60 and is
     * not.
     */
    private void convertArgbToGrayscale(Bitmap bmpOriginal, int width, int height) {
      try {
          int pixel;
          int k = 0;
          int B = 0, G = 0, R = 0;
          dots = new BitSet();
          // x walks rows and y walks columns, so getPixel(y, x) reads (column, row) and k counts
          // row * width + column.
          for (int x = 0; x < height; x++) {
              for (int y = 0; y < width; y++) {
                  // get one pixel color
                  pixel = bmpOriginal.getPixel(y, x);
                  // retrieve color of all channels
                  R = Color.red(pixel);
                  G = Color.green(pixel);
                  B = Color.blue(pixel);
                  // take conversion up to one single value
                  pixel = (int) (0.299 * R + 0.587 * G + 0.114 * B);
                  // set bit into bitset, by calculated value
                  if (pixel < 55) {
                      dots.set(k);
                  }
                  k++;
              }
          }
      } catch (Exception e) {
      }
  }

    /**
     * Writes one line after an ESC ! (27, 33) mode command; each assignment to format[2] replaces
     * the one before, so the mode byte sent is 0x12.
     */
    public void texto_norm(String str) {
        try {
            byte[] base = { 27, 33, 0 };
            byte[] format = { 27, 33, 0 };
            format[2] = ((byte) (0x8 | base[2]));
            format[2] = ((byte) (0x10 | base[2]));
            format[2] = ((byte) (0x12 | base[2]));
            print.write(format);
            print.write(str.getBytes(), 0, str.getBytes().length);
            print.write("\n".getBytes());

        }catch (Exception e){}
    }
    /**
     * Sends mode byte 0x2, from the last assignment, and an empty string, so it only feeds one
     * blank line.
     */
    public void Salto() {
        try {
            byte[] base = { 27, 33, 0 };
            String str = "";
            byte[] format = { 27, 33, 0 };
            format[2] = ((byte) (0x8 | base[2]));
            format[2] = ((byte) (0x2 | base[2]));
            format[2] = ((byte) (0x20 | base[2]));
            format[2] = ((byte) (0x2 | base[2]));
            print.write(format);
            print.write(str.getBytes(), 0, str.getBytes().length);
            print.write("\n".getBytes());

        }catch (Exception e){}
    }
    /**
     * Same output as Salto: mode byte 0x2 from the last assignment, then a bare newline.
     */
    public void Enter() {
        try {
            byte[] base = { 27, 33, 0 };
            String str = "";
            byte[] format = { 27, 33, 0 };
            format[2] = ((byte) (0x8 | base[2]));
            format[2] = ((byte) (0x10 | base[2]));
            format[2] = ((byte) (0x20 | base[2]));
            format[2] = ((byte) (0x2 | base[2]));
            print.write(format);
            print.write(str.getBytes(), 0, str.getBytes().length);
            print.write("\n".getBytes());

        }catch (Exception e){}
    }




    /**
     * Centers text on a 34-column line by padding both sides with get_space, and sends mode byte
     * 0x2, the last one assigned. Example: "Tel:000-000-000" has 15 characters and gets (34 - 15)
     * / 2 = 9 spaces on each side.
     */
    public void centrar_normal(String mensaj) {
        try{

            byte[] base = { 27, 33, 0 };
            String s=get_space(34,mensaj);
            String str=s+mensaj+s;
            byte[] format = { 27, 33,0  };
            format[2] = ((byte) (0x5 | base[2]));
            format[2] = ((byte) (0x2 | base[2]));
            format[2] = ((byte) (0x2 | base[2]));
            format[2] = ((byte) (0x2 | base[2]));
            print.write(format);
            print.write(str.getBytes(), 0, str.getBytes().length);
            print.write("\n".getBytes());

        }catch (Exception e){}
    }
    /**
     * Writes a line with mode byte 0, which returns ESC ! to the printer's default font.
     */
    public void writePrint(String mensaj) {
        try {
            byte[] format = { 27, 33,0  };
            print.write(format);
            print.write(mensaj.getBytes(), 0, mensaj.getBytes().length);
            print.write("\n".getBytes());
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    /**
     * Centers a title on a 17-column line, half the 34 of centrar_normal, and sends mode byte
     * 0x20, the last one assigned, which in ESC ! selects double width. Example: "Recibo de pago"
     * has 14 characters and gets 1 space on each side.
     */
    public void center_title(String mensaj) {

        try {
            byte[] base = { 27, 33, 0 };
            String s=get_space(17,mensaj);
            String str=s+mensaj+s;
            byte[] format = { 27, 33,0  };

            format[2] = ((byte) (0x8 | base[2]));
            format[2] = ((byte) (0x10 | base[2]));
            format[2] = ((byte) (0x20 | base[2]));

            print.write(format);
            print.write(str.getBytes(), 0, str.getBytes().length);
            print.write("\n".getBytes());

        }catch (Exception e){
        }
    }

    /**
     * Same mode byte 0x20 as center_title, but with no centering padding.
     */
    public void Big(String mensaj) {

        try {
            byte[] base = { 27, 33, 0 };

            byte[] format = { 27, 33,0  };

            format[2] = ((byte) (0x8 | base[2]));
            format[2] = ((byte) (0x10 | base[2]));
            format[2] = ((byte) (0x20 | base[2]));

            print.write(format);
            print.write(mensaj.getBytes(), 0, mensaj.getBytes().length);
            print.write("\n".getBytes());

        }catch (Exception e){
        }


    }
    /**
     * Splits into lines of 31 characters, at most three. Everything past 62 stays on the third
     * line: 70 characters print as 31, 31 and 8. Text of 31 characters or fewer is printed on one
     * line with centrar_normal.
     */
    public String GetTextNormal(String tx){
        String res="ok";

        int maxcabe=31;


        try {
            // tex1 and text2 are fields, so they keep the last split pieces after the call; text2
            // is not reset when the text fits on one line.
            tex1=tx;
            String text3="";

            if(tx.length()>maxcabe){

                tex1=tx.substring(0,maxcabe);
                text2=tx.substring(maxcabe,tx.length());

                if(text2.length()>maxcabe){

                    String temp=text2;
                    text2=temp.substring(0,maxcabe);
                    text3=temp.substring(maxcabe,temp.length());
                }
                centrar_normal(tex1);
                centrar_normal(text2);
                if(text3.length()>0){
                    centrar_normal(text3);
                }


            }else{
                centrar_normal(tex1);

            }



        }catch (Exception ex){
            res=ex.toString();
        }

        return  res;
    }


    /**
     * Same three-line split as GetTextNormal, but 16 characters per line, each printed by
     * center_title. Example: 40 characters print as 16, 16 and 8; exactly 32 print as two lines
     * because text2 is then not longer than 16.
     */
    public String GetText(String tx){
        String res="ok";


        try {
            tex1=tx;
            String text3="";

            if(tx.length()>16){

                tex1=tx.substring(0,16);
                text2=tx.substring(16,tx.length());

                if(text2.length()>16){

                    String temp=text2;
                    text2=temp.substring(0,16);
                    text3=temp.substring(16,temp.length());
                }
                center_title(tex1);
                center_title(text2);
                if(text3.length()>0){
                    center_title(text3);
                }


            }else{
                center_title(tex1);

            }



        }catch (Exception ex){
            res=ex.toString();
        }

        return  res;
    }

    /**
     * Returns (mx - length) / 2 spaces, rounded down, or an empty string when the text is at least
     * mx long; callers put it on both sides.
     */
    private  String get_space(int mx,String tx){

        String cad="";



        int tcad=tx.length();
        if(tcad<mx) {
            int res = mx - tcad;
            res = res / 2;
            if (res >= 1) {
                for (int i = 0; i < res; i++) {
                    cad += " ";
                }
            }
        }

        return cad;
    }


    /**
     * Starts a thread that polls mmInputStream, gathers bytes in readBuffer and cuts a line at
     * each newline byte (10). The thread ends when stopWorker is set, the thread is interrupted,
     * or a read throws IOException.
     */
    public void beginListenForData()   {
       try {
           // new Handler() binds to the calling thread's Looper, so this must run on a thread that
           // has one, such as the main thread.
           final Handler handler = new Handler();

           // this is the ASCII code for a newline character
           final byte delimiter = 10;

           stopWorker = false;
           readBufferPosition = 0;
           readBuffer = new byte[1024];

           workerThread = new Thread(new Runnable() {
               public void run() {

                   while (!Thread.currentThread().isInterrupted() && !stopWorker) {

                       try {

                           // available() lets the loop read only what has arrived instead of
                           // blocking in read; while nothing arrives the loop keeps spinning.
                           int bytesAvailable = mmInputStream.available();
                           if (bytesAvailable > 0) {
                               byte[] packetBytes = new byte[bytesAvailable];
                               mmInputStream.read(packetBytes);
                               for (int i = 0; i < bytesAvailable; i++) {
                                   byte b = packetBytes[i];
                                   if (b == delimiter) {
                                       byte[] encodedBytes = new byte[readBufferPosition];
                                       System.arraycopy(readBuffer, 0, encodedBytes, 0, encodedBytes.length);
                                       new String(encodedBytes, "US-ASCII");
                                       // Resets the position so the next line starts at the front
                                       // of the buffer.
                                       readBufferPosition = 0;
                                       handler.post(new Runnable() {
                                           public void run() {
                                           }
                                       });
                                   } else {
                                       readBuffer[readBufferPosition++] = b;
                                   }
                               }
                           }
                       } catch (IOException ex) {
                           stopWorker = true;
                       }

                   }
               }
           });
           workerThread.start();
       }catch(Exception e){
           e.printStackTrace();
       }


    }

    /**
     * Writes the text bytes as they are, with no mode command and no trailing newline.
     */
    public void sendData(String texto) throws IOException
    {
        try {
            print.write(texto.getBytes());


        }
        catch (Exception e) {
            e.printStackTrace();

        }
    }

    // close the connection to bluetooth printer.
    public void closeBT() throws IOException {
        try {
            // The reader is told to stop before its stream is closed under it.
            stopWorker = true;
            print.close();
            mmInputStream.close();
            mmSocket.close();
            // An exception in any close above skips the closes after it, and s is then not reset.
            s=0;

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Prints a payment receipt: a company header from Empresa_name, Telefono and Direc, then the
     * client, the amount cuota as a title, the installment number pago_echo and the sa_b line as
     * given. The Cedula, Tel and Dir lines print clie_ced, clie_tel and clie_dir as the fields
     * hold them. An exception stops the receipt partway and reports nothing.
     */
    public void Print_reci(String cli,String cuota,String pago_echo,String fecha,String Cobrador,String sa_b) {
        try {

            get_clientes_dt(cli);

            center_title(Empresa_name);
            centrar_normal("Tel:" + Telefono);
            centrar_normal(Direc);
            print.write("\n".getBytes());
            center_title("Recibo de pago");
            texto_norm(line);
            print.write("\n".getBytes());
            texto_norm("Fecha " + fecha);
            texto_norm("Dispositivo: Telefono01");
            texto_norm("               Clave:0001144");
            texto_norm("                   No:0012");
            texto_norm("Cliente:" + cli);
            texto_norm("Cedula: "+clie_ced);
            texto_norm("Tel: "+clie_tel);
            texto_norm("Dir: "+clie_dir);
            texto_norm(line);
            center_title("Cobrado");
            center_title(cuota);
            texto_norm(line);
            texto_norm("Cuota Num: " + pago_echo);
            texto_norm(sa_b);
            texto_norm("Proximo Pago: 00-00-0000");
            print.write("\n".getBytes());
            print.write("\n".getBytes());
            texto_norm(line);
            centrar_normal("..Recibido por..");
            print.write("\n".getBytes());
            center_title("..Asistido por..");
            centrar_normal(Cobrador);
            print.write("\n".getBytes());
            print.write("\n".getBytes());
            print.write("\n".getBytes());

        } catch (Exception e) {

        }
    }

    private void get_clientes_dt(String clie) {
    }
}
