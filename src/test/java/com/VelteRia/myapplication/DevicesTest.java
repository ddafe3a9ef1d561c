/*
 * Exercises the app's device features through Host: the Bluetooth printer, file and image sharing,
 * the photo picker, the QR scanner, GPS, speech, notifications, printing, map and update links,
 * page downloads, the JavaScript Android object and backups. Each test sends command lines with
 * host.send and checks the printed output lines, or reads the app's fields, database and files
 * directly.
 */
package com.VelteRia.myapplication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.net.Uri;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DevicesTest {
    /**
     * JUnit makes a new instance for each test, so every test gets its own Host.
     */
    Host host = new Host();

    @Before
    public void start() throws Exception {
        // A null server keeps the app's own default server address.
        host.start(null);
    }

    @After
    public void closePrinter() throws Exception {
        // @After runs even when a test fails, so the printer's stopWorker flag is always set once
        // a test ends.
        host.app().printer.stopWorker = true;
    }

    /**
     * Returns the first output line that starts with the prefix. Otherwise it fails and shows the
     * whole output, so it serves both as an assertion and as a way to fetch the line.
     */
    private static String line(List<String> out, String start) {
        for (String l : out) if (l.startsWith(start)) return l;
        throw new AssertionError(start + " not in " + out);
    }

    @Test
    public void mostrarListaWithNoPairedPrinterShowsDevicesAndError() throws Exception {
        // Replaces the one paired printer that Host sets up with an empty set, so MostrarLista
        // finds no device.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Collections.emptySet());
        List<String> out = host.send("MostrarLista");
        assertTrue(out.toString(), out.contains("js: show_dis(\"\")"));
        line(out, "js: errprint(\"java.lang.NullPointerException");
    }

    @Test
    public void printerConnectsSavesAndPrintsReceiptAndImage() throws Exception {
        // Auto-connecting by a name that is not paired only shows a toast. Connecting by the exact
        // paired name calls Conectada().
        assertTrue(host.send("ConectarPrinter_auto&Otra Printer").contains("toast: No se pudo conectar automaticamente con un printer."));
        assertTrue(host.send("ConectarPrinter&BlueTooth Printer").contains("js: Conectada()"));
        assertTrue(host.send("SavePrinter&BlueTooth Printer").contains("toast: Conectado exitosamente"));

        // Each item is a style and its text, joined by '_' and separated by ']'. After
        // Host.printed, Titulo and Big begin with ESC ! followed by byte 0x20, shown as a space,
        // and Normal begins with ESC ! followed by byte 0x12.
        List<String> out = host.send("PrintRcv&Titulo_Recibo de pago]Normal_Cliente: Luis]Big_RD 100");
        assertTrue(out.toString(), out.containsAll(List.of("printer: \\x1b!  Recibo de pago ",
                "printer: \\x1b!\\x12Cliente: Luis", "printer: \\x1b! RD 100")));

        // Forcing printerSta to "No" makes the next auto-connect run again and set it back to
        // "Si". A second auto-connect while connected only reports that it is already connected.
        host.app().printerSta = "No";
        host.send("ConectarPrinter_auto&BlueTooth Printer");
        assertEquals("Si", host.app().printerSta);
        assertTrue(host.send("ConectarPrinter_auto&BlueTooth Printer").contains("toast: ya esta conectado a BlueTooth Printer"));
        assertTrue(host.send("PrintRcv&Normal_Otra vez").contains("printer: \\x1b!\\x12Otra vez"));

        out = host.send("testPrint");
        assertTrue(out.contains("toast: test print image:bien"));
        // Builds the expected raster from the same a1 drawable and checks that its printed form
        // ends the testPrint output.
        byte[] raster = Utils.decodeBitmap(BitmapFactory.decodeResource(host.app().getResources(), R.drawable.a1));
        assertEquals(Host.printed(raster), out.subList(out.size() - Host.printed(raster).size(), out.size()));
        assertEquals((byte) 0xff, raster[8 + 32 * 8 + 3]);
        // The first data byte after the 8-byte header is 0, so the first eight pixels of the top
        // row are light. The byte checked above has all eight of its pixels dark.
        assertEquals(0, raster[8]);
    }

    @Test
    public void compartirRcbWritesPngAndSharesItThroughFileProvider() throws Exception {
        // Here a ',' separates each style from its text.
        List<String> out = host.send("CompartirRcb&Titulo,Recibo]Normal,Luis 100");
        byte[] png = Files.readAllBytes(host.app().imgPath.toPath());
        // Bytes 1 to 3 of any PNG file spell "PNG".
        assertEquals("PNG", new String(png, 1, 3));
        // The chooser's extras print the wrapped SEND intent, whose data must be a content URI
        // under the package's provider authority.
        assertTrue(out.toString(), line(out, "intent: android.intent.action.CHOOSER")
                .contains("act=android.intent.action.SEND dat=content://com.VelteRia.myapplication.provider/"));
        // With androidVersion set to 24, the same content URI is still expected.
        host.app().androidVersion = 24;
        assertTrue(line(host.send("CompartirRcb&Normal,Luis 100"), "intent: android.intent.action.CHOOSER")
                .contains("dat=content://com.VelteRia.myapplication.provider/"));
    }

    @Test
    public void photoIsPickedSavedOnTheClientAndShown() throws Exception {
        // Copies the a1 drawable into the cache folder as foto.png, to serve as the picked image.
        File foto = new File(RuntimeEnvironment.getApplication().getCacheDir(), "foto.png");
        try (FileOutputStream o = new FileOutputStream(foto);
             java.io.InputStream a1 = host.app().getResources().openRawResource(R.drawable.a1)) {
            MainActivity.copyStream(a1, o);
        }
        // Client c1 must exist before saveImage can store a photo name on its row.
        host.send("InsertarG&Codigo,Nombre&c1]Luis&Clientes");
        // Host keeps this chooser as lastPick because the intent it wraps is GET_CONTENT, and the
        // pick line below answers it.
        line(host.send("SelectCedulafile"), "intent: android.intent.action.CHOOSER");
        // The page receives the picked file's URI in a hidden input, together with the image
        // embedded as base64.
        line(host.send("pick " + foto.getPath()), "js: perfImg(`<input type=\"hidden\" value=\"" + Uri.fromFile(foto)
                + "\" id=\"fotoUrl\"/><img src=\"data:image/jpeg;base64,iVBORw0KGgo");

        line(host.send("saveImage&x&c1"), "js: chanLocalTonImg(");
        Cursor c = host.app().con.Consultar_all("select Foto from Clientes where Codigo='c1'");
        c.moveToFirst();
        String foto2 = c.getString(0);
        c.close();
        // saveImage stores a name in the Foto column and writes the image as that name plus .png
        // in Folder_pics_path.
        assertTrue(new File(host.app().Folder_pics_path, foto2 + ".png").isFile());

        line(host.send("SHowFOtoPerfil&" + foto2), "js: show_img_perf(`<img id=\"per-img\" src=\"data:image/jpeg;base64,iVBORw0KGgo");
    }

    @Test
    public void qrLocationSpeechDateNotificationsPdfMapAndUpdate() throws Exception {
        // Host installed a resolver for the SCAN action and keeps this intent as lastScan, so the
        // scan line can answer it.
        line(host.send("EscanQr"), "intent: com.google.zxing.client.android.SCAN");
        assertTrue(host.send("scan c-0001").contains("js: get_codigoQr(\"c-0001\")"));
        host.send("EscanQr");
        // A scanned text holding quotes and script must reach the page with each " escaped, so the
        // whole text stays inside one JavaScript string literal.
        assertTrue(host.send("scan c-1\" + Android.getMessage() + \"").contains("js: get_codigoQr(\"c-1\\\" + Android.getMessage() + \\\"\")"));

        // Before any fix arrives, ForzarGps only shows a toast. After the simulated fix, it passes
        // the coordinates to get_cord.
        assertTrue(host.send("ForzarGps").contains("toast: Obteniendo su ubicacion"));
        host.send("gps 18.47 -69.9");
        assertTrue(host.send("ForzarGps").contains("js: get_cord('18.47','-69.9')"));

        host.send("Speak&Hola Luis");
        assertEquals("Hola Luis", shadowOf(host.app().textToSpeech).getLastSpokenText());

        // Today's date in yyyy-MM-dd form, the form setFechaN expects.
        String hoy = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        assertTrue(host.send("GfechaNow").contains("js: setFechaN(\"" + hoy + "\")"));
        assertTrue(host.send("Notificacion&Cobro listo").contains("toast: Cobro listo"));

        host.send("GNotification");
        NotificationManager nm = (NotificationManager) host.app().getSystemService(Context.NOTIFICATION_SERVICE);
        // GNotification posts exactly one notification, on channel chanel_id001, and that channel
        // must exist.
        assertEquals(1, shadowOf(nm).getAllNotifications().size());
        assertEquals("chanel_id001", shadowOf(nm).getAllNotifications().get(0).getChannelId());
        assertTrue(nm.getNotificationChannel("chanel_id001") != null);

        // The print job goes through PrintManager.print, which PrintJobs records by name.
        assertTrue(host.send("PdfReports").contains("print: Pdf_Report_"));
        line(host.send("OpenMap&18.4&-69.9"), "intent: android.intent.action.VIEW, http://maps.google.com/maps?daddr=18.4,-69.9 (Cliente)");
        line(host.send("DescaegarUpdate"), "intent: android.intent.action.VIEW, https://app-server.example/PrestamosFacilito.apk");
    }

    @Test
    public void pageDownloadsAndTheAndroidObject() throws Exception {
        // Calls the DownloadListener directly, with a content length of 10, instead of using
        // Host's download line; exactly one DownloadManager request must be queued.
        shadowOf(host.app().web).getDownloadListener().onDownloadStart("http://127.0.0.1:1/recibo.pdf", "ua", "", "application/pdf", 10);
        DownloadManager dm = (DownloadManager) host.app().getSystemService(Context.DOWNLOAD_SERVICE);
        assertEquals(1, shadowOf(dm).getRequestCount());
        // This completion broadcast has no download id. "wait 1" runs a second of the app's clock,
        // and the toast names the file recibo.pdf.
        host.app().sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        assertTrue(host.send("wait 1").contains("toast: descarga Finalizada:recibo.pdf"));

        // showToast takes one argument and getMessage none. Host prints a non-null return value as
        // a "return:" line.
        assertTrue(host.send("Android.showToast Hola").contains("toast: Hola"));
        assertTrue(host.send("Android.getMessage").contains("return: Hola desde Java (Android)"));
        assertTrue(host.send("backInicio").contains("page: file:///android_asset/set/Inicio.html"));
        assertTrue(host.send("BalanceG&2026-12-17&Pagos").contains("toast: Procesando espere:Pagos"));
        assertTrue(host.send("Inicio_si&http://x/").contains("toast: Server:http://x/"));
    }

    @Test
    public void backupsAreSharedAndSavedLocally() throws Exception {
        // A client row gives the backup some data to contain.
        host.send("InsertarG&Codigo,Nombre&c1]Luis&Clientes");
        // The backup file is named after the last argument plus "_prestamos_backup.txt" and is
        // shared through the chooser.
        line(host.send("Subir_datos_local&x&ana"), "intent: android.intent.action.CHOOSER");
        File copia = new File(host.app().getFilesDir(), "ana_prestamos_backup.txt");
        String texto = new String(Files.readAllBytes(copia.toPath()));
        // The backup holds rows as JSON fields and ends with the "|datofinales" marker.
        assertTrue(texto, texto.contains("\"Nombre\":\"Luis\"") && texto.endsWith("|datofinales"));

        String guardada = line(host.send("SaveLocal"), "js: showerrp('Copia creada como:<br/>BACKUP_");
        // The file name runs from "BACKUP_" up to the closing "')" of the showerrp call.
        String nombre = guardada.substring(guardada.indexOf("BACKUP_"), guardada.indexOf("')"));
        Cursor c = host.app().getContentResolver().query(android.provider.MediaStore.Downloads.EXTERNAL_CONTENT_URI,
                null, android.provider.MediaStore.Downloads.DISPLAY_NAME + "=?", new String[]{nombre}, null);
        // MediaStore's Downloads collection must hold exactly one entry with that display name.
        assertEquals(1, c.getCount());
    }
}
