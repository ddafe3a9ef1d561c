/*
 * Hosts a WebView page loaded from the app's assets and serves as its native side. The page asks
 * for native work by navigating to URLs whose second "&"-separated part is "Block". The
 * WebViewClient installed in star_web hands these URLs to tomarDesiciones, where the third part
 * selects the action. Actions read and write the local database through con, call a server through
 * Conectarweb, drive a Bluetooth printer through printer, and share or save images and backups.
 * Results go back to the page through loadUrl or evaluateJavascript. The shared fields from, path
 * and Alldata carry a request's reply kind, relative URL and body into Conectarweb, and a
 * self-reposting Handler timer started in onCreate sets them for periodic checks and uploads.
 */
package com.VelteRia.myapplication;

import android.Manifest;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintManager;
import android.provider.MediaStore;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.webkit.DownloadListener;
import android.webkit.URLUtil;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {
    /**
     * Device identifier read from Settings.Secure in onCreate. It is appended as deviceId to the
     * status, upload, sync, report and account-creation paths.
     */
    String android_id="00";
    WebView web;
    /**
     * Base server URL used when urlServidor is empty at ValidaruserLive, and always used by
     * NuevoLive when creating a new account.
     */
    String deftServer ="http://app-server.example/PrestamosFacil/";
    /**
     * "Si" enables the timer's periodic upload, targeted sync and server check, and also gates
     * EliminarLive. onCreate turns a stored "Si" into "No" and sets NotificarNuevoCobro instead,
     * so after startup those timer branches stay off until UpdateLive reads Auto_update again.
     */
    String autoUpdate ="No";
    /**
     * printerName is the device name the page supplies in HayNet and the one PrintRcv connects to.
     * printerSta is "Si" after a successful connect and is the flag conect_print and
     * conectAutoPrinter check before connecting.
     */
    String printerName="",printerSta="No";
    /**
     * Replaced with today's yyyy-MM-dd date only when the page sends GfechaNow.
     * ReportarNuevosCobros uses it as both the start and end of its date filter.
     */
    String Fecha_actual="05-12-2020";
    /**
     * Last result of printer.openBT. ImprimirG prints only when it equals 1.
     */
    int bloth_sta=0;
    /**
     * Set from SDK_INT in star_web. Enviar_recibo compares it with N to choose between a file URI
     * and a FileProvider URI.
     */
    int androidVersion=0;
    /**
     * Request codes used only by the two storage permission requests in checPermision.
     */
    final int DOCUMENT_REQUEST_CODE = 50,W_REQUEST_CODE=51;
    /**
     * seg, seg3, segup and notipagoTime all advance by one on each timer tick. Each threshold in
     * Globa_timer resets only the counter it reads. For example, seg brings the q=8 status request
     * every 11 ticks.
     */
    int total=500,stop=0,seg=0,seg3=0,segup=0,notipagoTime=0;
    /**
     * Table name for the next targeted sync. InsertarG sets it, and the timer passes it to
     * Subir_datos_Espcificos and into the q=9 path.
     */
    String tipoTab="Pagos",tipoGoup="";
    /**
     * UsoOnline is one of the conditions for the timer sync. NotificarNuevoCobro enables building
     * hayNuevo on new payments and the timer's payment report.
     */
    boolean UsoOnline= true,NotificarNuevoCobro=false;
    int Tconect =0;
    /**
     * Session fields filled from the page by HayNet (ClaveU and CodigoU also by other actions) and
     * concatenated as-is into server query strings.
     */
    String UserName="",EmpName="",Nombre="",FechaBlock="",ClaveU="",CodigoU="";
    /**
     * True only while the latest q=6 reply (from 50) contained the success text. The upload, sync
     * and EliminarLive branches require it.
     */
    boolean ServerIsok=false;
    Conexiones servercon;
    DbManager con;
    Cl_Imprimir printer;
    Gps_clas mylisten;
    BluetoothAdapter mBluetoothAdapter;
    TextToSpeech textToSpeech;
    int cantTimp =0;
    String conAnuncio="Si";
    int  SELECT_PICTURE = 200;
    File Folder_pics_path=null;
    List<Bitmap> bitmapList = new ArrayList<>();
    Bitmap imagePerf_1 =null;
    /**
     * img_name is overwritten by isImageFile with the name of each file it inspects. lat and lon
     * hold the last coordinates taken from the page or from the GPS listener.
     */
    String img_name="",lat,lon;
    /**
     * Set when InsertarG writes to a tracked table. Cleared when the timer sends that table.
     */
    boolean sync=false;
    /**
     * image_perf is the profile image base name the page asks for. The pageData field is the HTML
     * snippet built in onActivityResult and later sent by saveImage.
     */
    String image_perf="",pageData="";
    File imgPath;
    /**
     * Chooses the branch in Subir_datos2's callback: true writes the package to Downloads, false
     * sends it to the server.
     */
    boolean tolocal=false;
    /**
     * Receipt text kept while a printer connection is attempted, so conect_print or
     * conectAutoPrinter can print it after connecting.
     */
    String printDt="";
    String CHANNEL_ID="chanel_id001";
    /**
     * id is the notification id reused by showNotification, so each new notification replaces the
     * previous one. copiauto=1 makes the next from-4 reply be consumed silently.
     */
    int id=1,copiauto=0;
    String EliminadosDt="";
    /**
     * A non-empty value means a payment report is pending. The text is "Si,<third value>,<eighth
     * URL part>,null,0" and is sent as a field of the report body. It is cleared only when the
     * reply contains "Notificado".
     */
    String hayNuevo="";
    String dtPrestamos="",dtClientes="",dtEmpresa="",Alldata="",GastosDt="",CuadresDt="";
    String contenido="",Dat="",sendData="",dtMoras="",EmpresaName="";
    /**
     * Reply-kind code that Conectarweb snapshots and uses to choose how the server reply is
     * handled.
     */
    int from=0;
    /**
     * Server base URL prefixed to path for every request. onCreate replaces it with the Empresa
     * table's Codigo column.
     */
    String urlServidor="http://192.168.0.104/PrestamosFacil/";
    /**
     * Relative URL, including its query string, for the next Conectarweb call.
     */
    String path="Consultas.php?q=1";
    /**
     * tConect counts consecutive successful q=6 checks, so "DE NUEVO ENLINEA" is shown only on the
     * first success after a failure.
     */
    int iover=0,tConect=0;
    String vs="";
    /**
     * When 1, a successful printer connection prints printDt instead of only confirming the
     * connection.
     */
    int froPrin=0;
    int SMS_PERMISSION_CODE=10,STORAGE_PERMISSION_CODE=20;
    int chan_c=0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before setContentView; the platform throws if window features are requested
        // after the content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_main);
        android_id = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        web=findViewById(R.id.webView);
        servercon=new Conexiones();
        // Helpers are created before star_web and the timer, because page actions and timer ticks
        // use con, printer and servercon.
        con=new DbManager(getApplicationContext());
        mBluetoothAdapter=BluetoothAdapter.getDefaultAdapter();
        printer=new Cl_Imprimir();
        mylisten=new Gps_clas();
        // Initialization is asynchronous. The language is set only when init did not report ERROR,
        // and speakLoud catches failures if speak is called before or without a working engine.
        textToSpeech=new TextToSpeech(getApplicationContext(), new TextToSpeech.OnInitListener() {
            @Override
            public void onInit(int status) {
                if(status != TextToSpeech.ERROR) {
                    textToSpeech.setLanguage(Locale.getDefault());
                }
            }
        });
        // The storage, folder, web and timer setup all run before the Empresa reads below. The
        // timer's first run is posted to the main looper, so it cannot start until onCreate
        // returns and those reads are done.
        checPermision();
        createFolderIfNotExists(MainActivity.this,"PrestamosFacilito");
        star_web();
        // With 3000 ≤ 6000, every run posts itself again, so the timer ticks about every 3 seconds
        // for the activity's lifetime.
        Globa_timer(3000,6000);

        // Both values come from the last Empresa row. An empty table gives "", and ValidaruserLive
        // then falls back to deftServer.
        urlServidor=Ger_anyCampos("select * from Empresa","Codigo");
        autoUpdate=Ger_anyCampos("select * from Empresa","Auto_update");
        if(autoUpdate.equals("Si")){
            autoUpdate="No";
            NotificarNuevoCobro=true;
        }

        // On Android 12 and later, Bluetooth connect and scan are requested at runtime. The return
        // only ends onCreate, after all setup above has already run.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (
                    ActivityCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED ||
                            ActivityCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED
            ) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN}, 1001);
                return;
            }

        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 1001) {
            // Verificamos si el permiso fue concedido
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Permiso concedido, podemos continuar
                Log.d("BT", "Permiso de Bluetooth otorgado");
            } else {
                // Permiso denegado, mostramos un mensaje
                Toast.makeText(this, "Permiso de Bluetooth denegado", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Stores today's date as yyyy-MM-dd in Fecha_actual for ReportarNuevosCobros and passes the
     * same string to the page's setFechaN function.
     */
    private  void FechaActual(){
        SimpleDateFormat sdf=new SimpleDateFormat("yyyy-MM-dd");
        Date actual = new Date();

            Fecha_actual=sdf.format(actual);
            web.loadUrl("javascript:setFechaN(\""+Fecha_actual+"\")");

    }

    /**
     * Each storage permission is requested separately and only while denied. The results come back
     * to onRequestPermissionsResult under codes 50 and 51, which it ignores.
     */
    private  void checPermision(){
        if (ContextCompat.checkSelfPermission
                    (MainActivity.this, Manifest.permission.READ_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_DENIED) {
            Toast.makeText(getApplicationContext(),
                    "PERMISO PARA COMPARTIR RECIBOS", Toast.LENGTH_LONG).show();
            ActivityCompat.requestPermissions
                    (MainActivity.this,
                            new String[] { Manifest.permission.READ_EXTERNAL_STORAGE },
                            DOCUMENT_REQUEST_CODE);
        }

        if (ContextCompat.checkSelfPermission
                    (MainActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_DENIED) {
            Toast.makeText(getApplicationContext(),
                    "PERMISO PARA COMPARTIR Y GUARDAR RECIBOS EN SU DISPOSITIVO",
                    Toast.LENGTH_LONG).show();
            ActivityCompat.requestPermissions
                    (MainActivity.this,
                            new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                            W_REQUEST_CODE);
        }
    }

    /**
     * Opens the URL twice: first through openConnection to read the Content-Length header, then
     * through openStream for the body. readFully fills exactly that many bytes into the buffer
     * before writing it to outputFile. IO failures are swallowed silently, and the network work
     * runs on the calling thread.
     */
    private void downloadFile(String url, File outputFile) {
        try {
            URL u = new URL(url);
            URLConnection conn = u.openConnection();
            int contentLength = conn.getContentLength();

            DataInputStream stream = new DataInputStream(u.openStream());

            byte[] buffer = new byte[contentLength];
            stream.readFully(buffer);
            stream.close();

            DataOutputStream fos = new DataOutputStream(
                    new FileOutputStream(outputFile));
            fos.write(buffer);
            fos.flush();
            fos.close();
            Toast.makeText(getApplicationContext(),"Finished",Toast.LENGTH_LONG).show();
        } catch (FileNotFoundException e) {

        } catch (IOException e) {

        }
    }
    /**
     * Configures JavaScript, geolocation and storage for the page, adds the JavaScript bridge,
     * loads the start page and installs the client that routes page actions.
     * addJavascriptInterface runs before loadUrl so Inicio.html already sees the "Android" object
     * on its first load.
     */
    public void star_web(){
        WebSettings webseting =web.getSettings();
        webseting.setJavaScriptEnabled(true);
        webseting.setGeolocationEnabled(true);
        webseting.setDatabaseEnabled(true);
      webseting.setJavaScriptCanOpenWindowsAutomatically(true);
       webseting.setDomStorageEnabled(true);
        web.setWebViewClient(new Browser_home());
        web.addJavascriptInterface(new WebAppInterface(this),"Android");
        web.setWebChromeClient(new MyChromeCliente());
        web.loadUrl("file:///android_asset/set/Inicio.html");
        androidVersion= Build.VERSION.SDK_INT;
        // A WebView holds one WebViewClient, so this client replaces the one set above. Its
        // shouldOverrideUrlLoading is the path from page navigation into tomarDesiciones.
        web.setWebViewClient(new WebViewClient()
        {
            @Override
            public void onPageFinished(WebView view, String url) {

            }
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                boolean estado= false;
                try{
                    // The URL is split on "&", and part 1 must be "Block". For example,
                    // "x&Block&Speak&Hola" dispatches Speak with argument "Hola". Only %20 is
                    // decoded before dispatch. A URL with no "&", or any exception thrown inside
                    // tomarDesiciones, lands in the catch and returns false, so the WebView then
                    // loads the URL normally.
                    if(url.split("&")[1].equals("Block")==true)
                    {
                        estado= true;
                        tomarDesiciones(url.replace("%20", " "));
                    }else{
                        // Ordinary links are blocked only when there is no active network;
                        // otherwise returning false lets the WebView load them.
                        if(isNetDisponible()==false){
                            estado=true;
                            Toast.makeText(getApplicationContext(),"No hay conexion de internet",Toast.LENGTH_SHORT).show();
                        }else{
                            estado=false;
                        }
                    }
                }catch(Exception ex){estado=false;}

                return  estado;
            }
        });
        // Hands every download started by the page to DownloadManager, saving it under the public
        // Downloads folder with a name guessed from the URL, Content-Disposition and MIME type.
        web.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent,
                                        String contentDisposition, String mimetype,
                                        long contentLength) {

                DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
                String fileName = URLUtil.guessFileName(url, contentDisposition, mimetype);

                request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName);

                DownloadManager dm = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
                dm.enqueue(request);
                Toast.makeText(getApplicationContext(), "descargando...", Toast.LENGTH_SHORT).show();

                // A new receiver is registered for each download. It unregisters itself on the
                // first completion broadcast it receives, and that broadcast is not matched to
                // this download's id.
                BroadcastReceiver onComplete = new BroadcastReceiver() {
                    public void onReceive(Context ctxt, Intent intent) {
                        Toast.makeText(getApplicationContext(), "descarga Finalizada:" + fileName, Toast.LENGTH_SHORT).show();
                        unregisterReceiver(this);
                    }
                };
                registerReceiver(onComplete, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
            }
        });
    }
    private void prepareToPdfPrint(){
        // evaluateJavascript delivers the result as a JSON value, so the div's HTML arrives as a
        // quoted, escaped string. That string is what generarPdfDesdeHtml wraps.
        web.evaluateJavascript("(function() { return document.getElementById('bgfrm').outerHTML; })();",
                html->{
                    generarPdfDesdeHtml(html);
                });
    }
    private void generarPdfDesdeHtml(String contenidoDiv) {
        // Uses a separate off-screen WebView so the print job renders only the wrapped content.
        // The client is attached after the load call, and this still works because the page
        // finishes loading asynchronously, after this method returns.
        WebView printWebView = new WebView(this);

        String html="<html><head><meta name='viewport' content='width=device-width, initial-scale=1.0'><style>body{margin:0;padding:10px;font-family:sans-serif;}table{width:100%;border-collapse:collapse;}td,th{border:1px solid #ccc;padding:5px;}</style></head><body>Mi datos "+contenidoDiv+"</body></html>";
        printWebView.loadDataWithBaseURL(null, html, "text/HTML", "UTF-8", null);

        printWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                exportPdfFromWebView(view, "Reporte");
            }
        });
    }

    /**
     * Opens the system print dialog for the given WebView's content, preset to A4 with no margins.
     * PdfReports passes the main page web here directly.
     */
    private void exportPdfFromWebView(WebView webView, String jobName) {
        PrintManager printManager = (PrintManager) getSystemService(Context.PRINT_SERVICE);
        PrintDocumentAdapter adapter = webView.createPrintDocumentAdapter(jobName);

        PrintAttributes attributes = new PrintAttributes.Builder()
                .setMediaSize(PrintAttributes.MediaSize.ISO_A4)
                .setMinMargins(PrintAttributes.Margins.NO_MARGINS)
                .build();
        printManager.print(jobName, adapter, attributes);
    }

    /**
     * Shows a non-cancelable dialog titled "Nota:" whose only button dismisses it.
     */
    public  void general_alerta(String cadena){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(cadena).setTitle("Nota:").setCancelable(false).setNegativeButton("Ok",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });

        AlertDialog alert = builder.create();
        alert.show();
    }
    /**
     * QUEUE_FLUSH drops any speech still queued, so each request interrupts the previous one.
     */
    private void speakLoud(String text){
        try{
         textToSpeech.speak(text,TextToSpeech.QUEUE_FLUSH,null);
        }catch(Exception ex){
            Toast.makeText(getApplicationContext(),"Error con el asistente",Toast.LENGTH_SHORT).show();
        }
    }
    /**
     * Each call creates a Handler on the calling thread's looper and posts one delayed run. The
     * parameters never change, so the repost condition is either always true or always false. With
     * (3000, 6000) the timer repeats forever; if milisegundos exceeded total, it would run once
     * and never advance the counters.
     */
    public void Globa_timer(int milisegundos, final int total){
        Handler handler = new Handler();
      handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if(milisegundos<=total){

                    // The next tick is scheduled before the work below, so an exception later in
                    // this run does not stop the timer from continuing.
                    Globa_timer(milisegundos, total);
                    seg++;
                    seg3++;
                    segup++;
                    notipagoTime++;
                    // notipagoTime wraps from 17 back to 0, so the report check at ≥15 is reached
                    // on ticks 15 and 16 of each cycle. InsertarG sets it to 10, which makes the
                    // report due about five ticks (about 15 s) after a new payment.
                    if(notipagoTime>=17){
                        notipagoTime=0;
                    }

                }
                // When autoUpdate is "Si", an upload starts about every 50 ticks (about 150 s).
                // segup is reset only inside that branch, so while autoUpdate is "No" it keeps
                // growing and the check passes on the first tick after autoUpdate becomes "Si".
                if(segup >=50){

                    if(autoUpdate.equals("Si")){
                        segup=0;
                        if(isNetDisponible()==true && ServerIsok==true) {
                            if(autoUpdate.equals("Si")){
                                // Subir_datos sets from back to 4 before sending, so this reply is
                                // handled as an upload reply.
                                from = 45;
                                path = "Consultas.php?q=2&" + "Insertar&Nombre=" + UserName + "&user=" + Nombre
                                     + "&codigou=" + CodigoU + "&copias=No" + "&deviceId="+android_id;

                                Subir_datos();
                            }
                        }
                    }
                 }
                // The report needs the wrapped counter at 15 or 16, a pending hayNuevo and
                // notifications enabled. notipagoTime is reset here even when the network check
                // below fails.
                if(notipagoTime>=15 && hayNuevo.equals("")==false && NotificarNuevoCobro==true){
                    notipagoTime=0;
                   if(isNetDisponible()==true){
                    Toast.makeText(getApplicationContext(),"Sending report.",Toast.LENGTH_SHORT).show();
                    // ReportarNuevosCobros does not change from, so this reply reaches the from-55
                    // branch, which clears hayNuevo on success.
                    from = 55;
                    path = "NotificarCobros.php?q=1&" + "Insertar&Nombre=" + UserName + "&user=" + Nombre
                            + "&codigou=" + CodigoU + "&copias=No" + "&deviceId="+android_id;
                    ReportarNuevosCobros();
                   }
                }
                // When a table was touched and every online condition holds, the touched table
                // (tipoTab) is synced. seg3 is reset only when the sync fires, so the q=6 check
                // below can still be reached on the same count.
                if(seg3>=8){

                    if(sync==true &&UsoOnline==true && isNetDisponible()==true &&
                            ServerIsok==true && autoUpdate.equals("Si")){
                        sync=false;
                       seg3=0;
                       Toast.makeText(getApplicationContext(),"Cyncronizando "+tipoTab,Toast.LENGTH_SHORT).show();
                       // Subir_datos_Espcificos does not call Conectarweb. It passes Alldata and
                       // this path to the page's GetdataCopiaseg, so the page makes the request.
                       path="Consultas.php?q=9&username="+UserName+"&tipo="+tipoTab+"&codigoU="+CodigoU+"&deviceId="+android_id;
                       Subir_datos_Espcificos(tipoTab);
                    }
                }
                // Every 11 ticks (about 33 s) a status request goes out once a user is set by
                // HayNet. Its reply is handled by ValidarBlockeo through from 11.
                if(seg>=11){
                    from=11;
                    seg=0;
                    String modelo = Build.MODEL;
                    String fabricante = Build.MANUFACTURER;
                    // Only the spaces in the company name are removed. The other values are
                    // concatenated into the query string without encoding.
                    String emp=EmpName.replace(" ","");
                    path="Consultas.php?q=8&user="+UserName+"&empresa="+emp+"&nombre="+Nombre+"&fecha="+FechaBlock+"&modelo="+modelo+"&fabricante="+fabricante+"&codigoU="+CodigoU+"&deviceId="+android_id;
                    if(isNetDisponible()==true && UserName.equals("")==false){
                        Conectarweb();
                    }
                }
                // Server reachability check. Its reply (from 50) sets ServerIsok, which the
                // upload, sync and EliminarLive branches depend on.
                if(seg3>=12){
                    if(autoUpdate.equals("Si")){
                    from=50;
                    path="Consultas.php?q=6";
                    Conectarweb();
                    seg3=0;
                    }
                }

            }
        }, milisegundos);
    }
    /**
     * Uses the 12-hour "hh" pattern with no AM/PM marker, so a morning time and an evening time
     * can format to the same text.
     */
    public  String getHoraActual(){
        Date ahora = new Date();
        SimpleDateFormat formateador = new SimpleDateFormat("hh:mm:ss");
       return formateador.format(ahora);

    }

    /**
     * Shows only a "processing" toast naming tipo; it performs no calculation of its own.
     */
    private void BalanceGeneral(String fehca,String tipo){
        try{
            Toast.makeText(getApplicationContext(),"Procesando espere:"+tipo,Toast.LENGTH_LONG).show();
        }catch(Exception ex){

        }
    }
    /**
     * Parses parallel JSON arrays in which index i of each array describes the same company row.
     * The Empresa table is replaced only when ep_Nombres is non-empty. Obtner_pagos always runs
     * afterwards on the same content, even when this parsing failed.
     */
    private void DatosEmpresa(String cont){

        try{
            String Campos="";

            JSONObject conten = new JSONObject(cont);
            JSONArray ep_Nombres = new JSONArray(conten.get("ep_Nombres").toString());
            JSONArray ep_Telefonos = new JSONArray(conten.get("ep_Telefonos").toString());
            JSONArray ep_Direcciones = new JSONArray(conten.get("ep_Direcciones").toString());
            JSONArray ep_Codigos = new JSONArray(conten.get("ep_Codigos").toString());
            JSONArray ep_Fechas = new JSONArray(conten.get("ep_Fechas").toString());
            JSONArray ep_Eslogan = new JSONArray(conten.get("ep_Eslogan").toString());
            JSONArray ep_NombreU = new JSONArray(conten.get("ep_NombreU").toString());
            JSONArray ep_UserU = new JSONArray(conten.get("ep_UserU").toString());
            JSONArray ep_ClaveU = new JSONArray(conten.get("ep_ClaveU").toString());

            if(ep_Nombres.length()>0){
                // If a later array is shorter than ep_Nombres, get(i) throws after this delete,
                // leaving only the rows inserted before the failure.
                con.Delete_any("Empresa","Id>=0");
                Campos="Nombre,Telefono,Direccion,Codigo,Fecha,Eslogan,NombreU,UserU,claveU";
                for(int i=0;i<ep_Nombres.length();i++){
                    // The values are joined with "]" in the same order as Campos, which is the
                    // separator con.Insertar expects throughout this activity.
                    String v=ep_Nombres.get(i)+"]"+ep_Telefonos.get(i)+"]"+ep_Direcciones.get(i)+"]"+
                            ep_Codigos.get(i)+"]"+ep_Fechas.get(i)+"]"+ep_Eslogan.get(i)+"]"+ep_NombreU.get(i)+"]"+ep_UserU.get(i)+"]"+ep_ClaveU.get(i);
                    con.Insertar(Campos,v,"Empresa");
                }
                Toast.makeText(getApplicationContext(),"Proceso finalizado",Toast.LENGTH_LONG).show();
            }
        }catch(Exception ex){
           Toast.makeText(getApplicationContext(),"Err empresa:"+ex.toString(),Toast.LENGTH_LONG).show();
        }
        Obtner_pagos(cont);
    }
    /**
     * Counts calls while conAnuncio is "Si" and resets the count on every fifth call.
     */
    private  void chsIfAnuncio(){

    if(conAnuncio.equals("Si")){
        cantTimp++;
        if(cantTimp>=5){
          cantTimp=0;
            if(isNetDisponible()==true){

            }
        }
      }

    }
    /**
     * Opens a chooser for any image. The pick returns to onActivityResult under SELECT_PICTURE,
     * but it is handled as an image only when fromOpen was set to 1 first, as SelectCedulafile
     * does.
     */
    private void selectImage() {

        Intent i = new Intent();
        i.setType("image/*");
        i.setAction(Intent.ACTION_GET_CONTENT);
        startActivityForResult(
                Intent.createChooser(i, "Select Picture"),
                SELECT_PICTURE);
    }
   /**
    * Works in app-private storage under getFilesDir(). Folder_pics_path is assigned even when
    * mkdir fails, in which case the method returns null while the field points at a folder that
    * does not exist. getListImages and saveBitmapToDownloads read the field, not this return
    * value.
    */
   public File createFolderIfNotExists(Context context, String folderName) {
        File internalStorageDir = context.getFilesDir();
        Folder_pics_path = new File(internalStorageDir, folderName);
        if (!Folder_pics_path.exists()) {
            boolean success = Folder_pics_path.mkdir();
            if (success) {
                Toast.makeText(getApplicationContext(), "Folder create sucessfull", Toast.LENGTH_LONG).show();
                return Folder_pics_path;
            } else {
               Toast.makeText(getApplicationContext(), "error al crear folder", Toast.LENGTH_LONG).show();
                return null;
            }
        } else {
            return Folder_pics_path;
        }
    }

    /**
     * Encodes imagePerf_1, the bitmap getListImages loaded, as Base64 PNG. A null bitmap throws
     * inside the try, shows "Error" and returns null.
     */
    public String imageUriToBase64_local(Context context) {
        InputStream inputStream = null;
        String base64String = null;

        try {
            Bitmap bitmap =imagePerf_1;
            int wi=bitmap.getWidth();
            int heig=bitmap.getHeight();
            // If either side exceeds 2000 px, both sides shrink to 40%, and a height still above
            // 1200 then shrinks to 70% on its own. For example, 3000×4000 becomes 1200×1600 and
            // then 1200×1120, which changes the aspect ratio.
            if(wi>2000|| heig>2000 ){ //esto es para reducir tamaño
                wi=40*bitmap.getWidth()/100;
                heig=40*bitmap.getHeight()/100;
            }
            if(heig>1200){ //esto es para reducir tamaño

                heig=70*heig/100;
            }
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            bitmap=Bitmap.createScaledBitmap(bitmap,wi,heig,false);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, byteArrayOutputStream);
                byte[] byteArray = byteArrayOutputStream.toByteArray();
                // Base64.DEFAULT inserts line breaks in the output, which the page receives inside
                // its data: URL.
                base64String = Base64.encodeToString(byteArray, Base64.DEFAULT);

        } catch (Exception e) {
            Toast.makeText(this,"Error",Toast.LENGTH_LONG).show();
            e.printStackTrace();
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    Toast.makeText(this,"Error",Toast.LENGTH_LONG).show();
                    e.printStackTrace();
                }
            }
        }
        return base64String;
    }
    /**
     * Looks in Folder_pics_path for the file named image_perf + ".png". Each match is decoded into
     * imagePerf_1 and appended to bitmapList. If nothing matches, imagePerf_1 keeps its previous
     * bitmap, and bitmapList grows by one entry on each successful call.
     */
    private void getListImages(){

        if ( Folder_pics_path.exists() && Folder_pics_path.isDirectory()) {
            File[] files = Folder_pics_path.listFiles();
            if (files != null) {
                for (File file : files) {
                    // isImageFile must run first because it sets img_name to the current file's
                    // name, which the second test then compares.
                    if (isImageFile(file) && img_name.equals(image_perf+".png")) {
                        lasUrl=file.getAbsolutePath();
                        Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
                         imagePerf_1=bitmap;
                        if (bitmap!=null) {
                           bitmapList.add(bitmap);
                        }
                    }
                }
            }

        } else {
            Toast.makeText(getApplicationContext(),"Directorio de foto no existe",Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Tests the text after the last dot, case-insensitively. A name with no dot gives lastIndexOf
     * -1, so the whole name is tested as the extension.
     */
    private boolean isImageFile(File file) {
        img_name=file.getName();
        String fileExtension = img_name.substring(img_name.lastIndexOf(".") + 1);
        return fileExtension.equalsIgnoreCase("jpg") ||
                fileExtension.equalsIgnoreCase("jpeg") ||
                fileExtension.equalsIgnoreCase("png") ||
                fileExtension.equalsIgnoreCase("gif")||
                fileExtension.equalsIgnoreCase("bmp");
    }
    /**
     * Resolves only to the second, so two calls within the same second return the same code.
     */
    public String generateUniqueCode() {
        Date now = new Date();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault());
        return sdf.format(now);
    }
/**
 * Parts of the navigation URL: [1] is "Block", [2] is the action name and [3] onward are its
 * arguments. The checks are independent ifs. An action reached with too few parts throws
 * ArrayIndexOutOfBoundsException, which shouldOverrideUrlLoading catches.
 */
public void tomarDesiciones(String Cadena){
    String[] parts=Cadena.split("&");
    // Prints the live page through the system print dialog; prepareToPdfPrint is not used on this
    // path.
    if(parts[2].equals("PdfReports")==true){
        Toast.makeText(getApplicationContext(),"Generarndo Reporte en PDF",Toast.LENGTH_LONG).show();
        exportPdfFromWebView(web, "Pdf_Report_");
    }

    // Loads the stored profile image named in parts[3] and sends it to the page as an img tag. An
    // empty name only shows "Empty", although getListImages still runs first.
    if(parts[2].equals("SHowFOtoPerfil")==true) {
        image_perf = parts[3];
        getListImages();
        if(!image_perf.equals("")){
            String base64img= imageUriToBase64_local(MainActivity.this);
            // This local pageData shadows the field, so saveImage later sends the snippet last
            // stored by onActivityResult, not this one.
            String pageData="<img id=\"per-img\" src=\"data:image/jpeg;base64,"+base64img+"\" style=\"width:99%;height:auto;\"/>";
            web.loadUrl("javascript:show_img_perf(`"+pageData+"`)");
        }else{
            Toast.makeText(getApplicationContext(),"Empty",Toast.LENGTH_LONG).show();
        }
    }
    // Writes imagePerf_1 as Perpic_<timestamp>.png into Folder_pics_path and then stores that name
    // in the Foto column of the client whose Codigo is parts[4].
    if(parts[2].equals("saveImage")==true) {
        String perfName="Perpic_"+generateUniqueCode();
        if(saveBitmapToDownloads(MainActivity.this,imagePerf_1,perfName)==true){
            Toast.makeText(getApplicationContext(),"Foto guardada",Toast.LENGTH_LONG).show();
            // con.Update's result is compared to "ok" with ==, which in Java compares string
            // references, not text.
            if(con.Update("Foto,",perfName+"]","Clientes","Codigo='"+parts[4]+"'")=="ok"){
                web.loadUrl("javascript:chanLocalTonImg(`"+pageData+"`)");
                Toast.makeText(getApplicationContext(),"Foto del cliente actualizada",Toast.LENGTH_LONG).show();
            }
        }
    }

    // fromOpen=1 routes the chooser's result to the image branch of onActivityResult instead of
    // the QR branch.
    if(parts[2].equals("SelectCedulafile")==true) {
        fromOpen=1;
        Toast.makeText(getApplicationContext(),"select cedula",Toast.LENGTH_LONG).show();
        selectImage();
    }
    // Opens the update package's download URL in an external app through ACTION_VIEW.
    if(parts[2].equals("DescaegarUpdate")==true) {
        String url_desc="https://app-server.example/PrestamosFacilito.apk";
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url_desc));
        startActivity(browserIntent);
        Toast.makeText(getApplicationContext(),"Update App",Toast.LENGTH_LONG).show();
    }

    // Sends user parts[3] with body parts[4] to q=60. The reply reaches ValidarUsersLive through
    // from 60.
    if(parts[2].equals("ValidaruserLive")==true) {

        from=60;
        if(urlServidor.equals("")){
            urlServidor=deftServer;
        }
        if(isNetDisponible()==true){
            Toast.makeText(getApplicationContext(),"Espere validando su usuario",Toast.LENGTH_SHORT).show();
            path="Consultas.php?q=60&"+"user="+parts[3]+"&codigou=0"+"&loginlikenew=true&OldUser="+UserName ;
            Alldata=parts[4];
            Conectarweb();
        }else{
            Toast.makeText(getApplicationContext(),"Nesecita conexion a internet para iniciar",Toast.LENGTH_SHORT).show();
        }
    }
    // Dat is set to the same text because ValidarUsersLive checks the length of Dat, not of its
    // argument.
    if(parts[2].equals("ValidarUserJSC")==true) {
        Toast.makeText(getApplicationContext(),"Espere validando su usuario",Toast.LENGTH_SHORT).show();
        Dat=parts[3];
        ValidarUsersLive(parts[3]);
    }
    if(parts[2].equals("clearApp")==true) {
      Toast.makeText(getApplicationContext(),"Liberando espacio",Toast.LENGTH_LONG).show();
      LiberarEspacio();
    }

    if(parts[2].equals("GfechaNow")==true)
       FechaActual();

    if(parts[2].equals("testPrint")==true) {
        // Prints the built-in drawable a1 through printer and shows printPhoto's returned status
        // text.
        String rs= printer.printPhoto(getApplicationContext(),R.drawable.a1);
      Toast.makeText(getApplicationContext(),"test print image:"+rs,Toast.LENGTH_LONG).show();
    }
    if(parts[2].equals("Speak")==true)
        speakLoud(parts[3]);

    if(parts[2].equals("Inicio_si")==true){

        Toast.makeText(getApplicationContext(),"Server:"+parts[3],Toast.LENGTH_LONG).show();
    }
    // Creates an account against deftServer with CodigoU "00001" and parts[3] as the body. A reply
    // containing "registrado exitosamente" calls the page's salir().
    if(parts[2].equals("NuevoLive")==true) {
        urlServidor=deftServer;
        Toast.makeText(getApplicationContext(),"Espere Creando cuenta",Toast.LENGTH_LONG).show();
        autoUpdate="No";
        if(isNetDisponible()==true){
            from=13;
            String modelo = Build.MODEL;
            String fabricante = Build.MANUFACTURER;
            CodigoU="00001";
            Alldata=parts[3];
            path="Consultas.php?q=58&"+"modelo="+modelo+"&fabricante="+fabricante+"&codigou="+CodigoU+"&user="+UserName+"&name="+EmpresaName+"&deviceId="+android_id+"&modReg=Nuevo";
            Conectarweb();
        }
    }
    // Re-reads server, Auto_update and CodigoU from Empresa before sending the q=58 update, so
    // this path also restores the autoUpdate value that onCreate switched off.
    if(parts[2].equals("UpdateLive")==true) {
        urlServidor=Ger_anyCampos("select * from Empresa","Codigo");
        autoUpdate=Ger_anyCampos("select * from Empresa","Auto_update");

        if(isNetDisponible()==true){
            from=13;
            String modelo = Build.MODEL;
            String fabricante = Build.MANUFACTURER;
            CodigoU=Ger_anyCampos("select * from Empresa","CodigoU");
            Alldata=parts[3];
            path="Consultas.php?q=58&"+"modelo="+modelo+"&fabricante="+fabricante+"&codigou="+CodigoU+"&user="+UserName+"&name="+EmpresaName+"&deviceId="+android_id+"&modReg=Update";
            Conectarweb();
        }
    }

    // The path is always built, but the deletion request goes out only when autoUpdate is "Si",
    // the network is up and ServerIsok is true.
    if(parts[2].equals("EliminarLive")==true) {
        path = "Consultas.php?q=12&" + "tabla=" + parts[3] + "&codigor=" + parts[4]+"&codigou="+CodigoU;

        if(autoUpdate.equals("Si") && isNetDisponible()==true && ServerIsok==true){
            from =52;
            Conectarweb();
        }
    }

    if(parts[2].equals("WebGo")==true) {
        path = "Consultas.php?q=" + parts[3] + "&user=" + UserName;
        from =10;
        if(isNetDisponible()==true){
            Conectarweb();
        }
    }
    if(parts[2].equals("BalanceG")==true) {
        BalanceGeneral(parts[3],parts[4]);
    }
    if(parts[2].equals("EscanQr")==true) {
            scan_qr();

    }
    // Sends q=1 without a network check. The reply goes through from 6 to actualizar_conHilos,
    // which wipes and reloads local tables when the reply is 110 characters or longer.
    if(parts[2].equals("testCon")==true){
      path ="Consultas.php?q=1";
      from=6;
      Conectarweb();
    }

    // parts[3] holds the column list, parts[4] the "]"-joined values and parts[5] the table. The
    // result text goes to the page's showinfo, and inserts into tracked tables mark the table for
    // the timer's sync.
    if(parts[2].equals("InsertarG")==true) {
        Toast.makeText(getApplicationContext(),"guardando datos...",Toast.LENGTH_LONG).show();
        String s = con.Insertar(parts[3], parts[4], parts[5]);
        web.loadUrl("javascript:showinfo(\"" + s + "\")");


        if(parts[5].equals("Pagos")){
            sync=true;
            tipoTab="Pagos";

            if(NotificarNuevoCobro==true){
                notipagoTime=10;
                String[] dtv=parts[4].split("]");
                // dtv[2] is the third "]"-separated value of the inserted payment and parts[7]
                // comes from the URL. The timer sends the resulting text as the pending-report
                // field.
                hayNuevo="Si,"+dtv[2]+","+parts[7]+",null,0";
            }
        }

        if(parts[5].equals("Moras")){
            sync=true;
            tipoTab="Moras";
        }

        if(parts[5].equals("Prestamos")){
            sync=true;
            tipoTab="Prestamos";
        }

        if(parts[5].equals("Clientes")){
            sync=true;
            tipoTab="Clientes";
        }

        if(parts[5].equals("Gastos")){
            sync=true;
            tipoTab="Gastos";
        }

    }

    if(parts[2].equals("UpdateG")==true) {
        String s =con.Update(parts[3],parts[4],parts[5],parts[6]);
        web.loadUrl("javascript:showinfo(\""+s+"\")");
    }
    if(parts[2].equals("EliminarG")==true) {
        String s =con.Delete_any(parts[3],parts[4]);
        web.loadUrl("javascript:showinfo(\""+s+"\")");
    }

    if(parts[2].equals("ConsultasG")==true) {

        // These five codes go to the background-thread query. All other codes run on the UI
        // thread. This local from shadows the field, so the field is not changed.
        String from=parts[4];
        if(from.equals("21") || from.equals("27")||
                from.equals("9") ||from.equals("19") ||
                from.equals("11")){

            Consultar_new2(parts[3], parts[4]);
        }else{
            Consultar(parts[3], parts[4]);
        }
    }
    if(parts[2].equals("SavePrinter")==true) {
       MostrarNotificacion("Guardando "+parts[3]);
       // save_printer connects but does not set printerSta. Only conect_print and
       // conectAutoPrinter do.
       save_printer(parts[3]);

    }
    if(parts[2].equals("ConectarPrinter")==true){
        // Connection attempts are made only while the Bluetooth adapter is on; otherwise a message
        // is shown.
        if(mBluetoothAdapter.isEnabled()==true){
            MostrarNotificacion("Conectadno con printer " + parts[3]);
            conect_print(parts[3]);
        }else{
            MostrarNotificacion("Bluetooth esta apagado.");
        }

    }
    if(parts[2].equals("MostrarLista")==true){
       if(mBluetoothAdapter.isEnabled()==true){
           Mostrar_listaDivices();
       }else{
           MostrarNotificacion("Bluetooth esta apagado.");
       }

    }
    if(parts[2].equals("Notificacion")==true)
        MostrarNotificacion(parts[3]);

    if(parts[2].equals("ConectarPrinter_auto")==true){
        if(mBluetoothAdapter.isEnabled()==true)
        conectAutoPrinter(parts[3]);
    }

    // When a printer is marked connected, the receipt prints now. Otherwise froPrin=1 and the text
    // in printDt let conect_print print it as soon as its connection succeeds.
    if(parts[2].equals("PrintRcv")==true) {
        Toast.makeText(getApplicationContext(), "Imprimiendo rcb..", Toast.LENGTH_SHORT).show();
        printDt=parts[3];
        if(printerSta.equals("Si")){
           ImprimirG(parts[3]);
        }else{
            froPrin=1;
            conect_print(printerName);
        }
    }
    // The body is the Local='1' rows from Subir_datos. EmpresaName is passed to the server call as
    // the company argument.
    if(parts[2].equals("Subir_datos")==true){
        if(isNetDisponible()==true){
            path = "Consultas.php?q=2&" + "username=" + UserName + "&usuario=" + parts[4];
            EmpresaName=parts[3];
            Subir_datos();
        }else{
            Toast.makeText(getApplicationContext(),
                    "No tiene Interne para esta Operacion",Toast.LENGTH_SHORT).show();
        }
    }
    if(parts[2].equals("Subir_datos_local")==true){
        Toast.makeText(getApplicationContext(),
                "Creando copia de seguridad en su dispositivo",Toast.LENGTH_SHORT).show();
        // Builds the same package as Subir_datos and hands it to FileHelper for sharing instead of
        // sending it.
        Copia_en_local(parts[4]);
        }
    if(parts[2].equals("Subir_datos2")==true){
        if(isNetDisponible()==true){
            path = "Consultas.php?q=2&" + "username=" + UserName + "&usuario=" + parts[4];
            EmpresaName=parts[3];
            // tolocal=false makes Subir_datos2's callback send the full-table package to the
            // server.
            tolocal=false;
            Subir_datos2();
        }else{
            Toast.makeText(getApplicationContext(),
                    "No tiene Interne para esta Operacion",Toast.LENGTH_SHORT).show();
        }
    }
    if(parts[2].equals("SaveLocal")==true) {
        tolocal=true;
        Subir_datos2();
    }
    // This path also carries the current server base URL as a query value.
    if(parts[2].equals("SubirInsert")==true){
        path = "Consultas.php?q=2&" + "Insertar&Nombre=" + UserName + "&user=" + UserName +"&server="+urlServidor;
        Subir_datos();
    }
    if(parts[2].equals("backInicio")==true){
        // Reloads the start page. Any page state not saved to the database is lost.
        web.loadUrl("file:///android_asset/set/Inicio.html");
    }
    if(parts[2].equals("ForzarGps")==true)
       for_gps();

    if(parts[2].equals("OpenMap")==true){
        lat=parts[3];
        lon=parts[4];
        try{
            Toast.makeText(getApplicationContext(),"Abriendo mapa",Toast.LENGTH_SHORT).show();
            String uri = "http://maps.google.com/maps?daddr="+lat+","+lon+" (Cliente)";
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
            intent.setPackage("com.google.android.apps.maps");
            startActivity(intent);
        }catch(Exception ex){
            Toast.makeText(getApplicationContext(),"No se puede abrir:"+ex.toString(),Toast.LENGTH_SHORT).show();
        }
    }
    // Copies the session values the page holds into the fields used to build later paths. parts[7]
    // fills both EmpresaName and EmpName, and isNetDisponible's result is discarded here.
    if(parts[2].equals("HayNet")) {
        EmpresaName = parts[7];
        Nombre = parts[3];
        EmpName=parts[7];
        FechaBlock = parts[6];
        UserName = parts[5];
        ClaveU = parts[8];
        from = 5;
        printerName = parts[9];
        CodigoU = parts[10];
        isNetDisponible();

    }
    if(parts[2].equals("CompartirRcb")==true)
    {
        Toast.makeText(getApplicationContext(),"Elegir por donde compartir",Toast.LENGTH_SHORT).show();
         Enviar_recibo(parts[3]);
    }

    // Builds the q=4 path with route "Lunes" and hands it to the page's testCopialocal, so the
    // page performs the download.
    if(parts[2].equals("DescargaApi")==true){

            from=6;
            path = "Consultas.php?q=4&"+"usuario=" + UserName + "&nombre=" + Nombre+"&ruta=Lunes";
            Toast.makeText(getApplicationContext(),"Procesando..",Toast.LENGTH_SHORT).show();
            if(isNetDisponible()==true){
                Toast.makeText(getApplicationContext(),"Conectando con servidor..",Toast.LENGTH_SHORT).show();
                web.evaluateJavascript("testCopialocal('"+path+"')", null);
            }else{
                Toast.makeText(getApplicationContext(),"No hay internet conexion",Toast.LENGTH_SHORT).show();
            }

        }
    // Downloads a full copy for route parts[6]. The reply reaches actualizar_conHilos through from
    // 6 and replaces the local tables.
    if(parts[2].equals("DescargarCopia")==true) {
        from = 6;
        Toast.makeText(getApplicationContext(),"Importando rutas",Toast.LENGTH_SHORT).show();
        path = "Consultas.php?q=4&"+"usuario=" + UserName + "&nombre=" + Nombre + "&ruta="+parts[6];
        Conectarweb();
    }

    if(parts[2].equals("ImportarRuta")==true){
            from=6;
            Toast.makeText(getApplicationContext(),"Importando rutas..",Toast.LENGTH_SHORT).show();
            path = "Consultas.php?q=5&"+"ruta=" + parts[3] + "&Nombre=" + parts[4]+"&usuario="+parts[5];
            Conectarweb();
        }
   // Registers a new user with the model and maker sent by the page plus the current ClaveU and
   // CodigoU. The reply is shown as a toast.
   if( parts[2].equals("NuevoUser")==true){
            from=7;
            path = "Consultas.php?q=87&"+"usuario=" + parts[3] + "&empresa="+parts[5]+"&nombre="+parts[4]+"&modelo="+parts[6]+ "&fabricante="+parts[7]+"&claveU="+ClaveU+"&codigou="+CodigoU;
            if(isNetDisponible()==true) {
                Conectarweb();
                Toast.makeText(getApplicationContext(), "Espere verificando con el servidor", Toast.LENGTH_SHORT).show();
            }
        }
   if(parts[2].equals("SetNormal")==true){
        path = "Consultas.php?q=777&user=" + parts[3];
        if(isNetDisponible()==true) {
            from=12;
            Conectarweb();
        }else{
            Toast.makeText(getApplicationContext(), "No hay conexion a internet", Toast.LENGTH_SHORT).show();
        }
        }

   if(parts[2].equals("GNotification")==true){
       showNotification();
   }
   // Sent without a network check. The from-59 handler accepts any reply containing "20".
   if(parts[2].equals("ActivarSitema")==true) {
            path = "Consultas.php?q=59&user=" + UserName;
            from=59;
            Conectarweb();
            Toast.makeText(getApplicationContext(), "Activando sistema", Toast.LENGTH_SHORT).show();
        }
    if(parts[2].equals("TestServer")==true) {
        from = 51;
        path = "Consultas.php?q=6&user=1";
            Toast.makeText(getApplicationContext(), "Conectando con:"+urlServidor, Toast.LENGTH_SHORT).show();
        Conectarweb();
        }
    if(parts[2].equals("DetenerRuta")==true) {
        path = "Consultas.php?q=11&"+"user=" + UserName +"&ruta="+parts[3];
        Toast.makeText(getApplicationContext(), "Deteniendo uso de la ruta " + parts[3], Toast.LENGTH_SHORT).show();
        from =10;
        if(isNetDisponible()==true){
            Conectarweb();
        }
        }

}
    private void chanreImage(){
    }
    /**
     * Lists paid loans joined with client names and passes them to the page's json_creator with
     * code 55; the page decides what to remove.
     */
    private void LiberarEspacio(){
        Consultar("select p.Id,p.Codigo,p.Total,p.Monto," +
                "c.Nombre from Prestamos as p,Clientes as c " +
                "where p.Id_cliente=c.Codigo and p.Estado='Pagado'","55");

    }
    private void CheckRegistro(String cont){
    String [] dt=cont.split("]");
    }
    /**
     * Skips content of 100 characters or fewer. It replaces the Moras table only when m_Codigos is
     * non-empty, and it swallows all exceptions.
     */
    private void Obtner_Moras(String cont){

        try{
            if(cont.length()>100){
                JSONObject conten = new JSONObject(cont);
                JSONArray co_Montos = new JSONArray(conten.get("m_Montos").toString());
                JSONArray co_Id_Prestamos = new JSONArray(conten.get("m_Id_Prestamos").toString());
                JSONArray co_Codigos = new JSONArray(conten.get("m_Codigos").toString());
                JSONArray co_Fechas = new JSONArray(conten.get("m_Fechas").toString());
                JSONArray co_Id_usuarios = new JSONArray(conten.get("m_Id_usuarios").toString());
                JSONArray co_descrip = new JSONArray(conten.get("m_descrip").toString());
                JSONArray co_Cobrada = new JSONArray(conten.get("m_Cobrada").toString());
                if(co_Codigos.length()>0){
                    String camps="Id_Prestamo,Id_usuario,Monto,Descripcion,Codigo,Fecha,Cobrada";
                    con.Delete_any("Moras","Id>=0");
                    for(int i=0;i<co_Codigos.length();i++){
                        String v=co_Id_Prestamos.get(i)+"]"+co_Id_usuarios.get(i)+
                                "]"+co_Montos.get(i)+"]"+
                                co_descrip.get(i)+"]"+co_Codigos.get(i)+"]"+co_Fechas.get(i)+"]"+co_Cobrada.get(i);
                        con.Insertar(camps,v,"Moras");
                    }
                }
            }
        }catch(Exception ex){
        }
    }
    /**
     * Replaces the Pagos table when co_Codigos is non-empty. Each row is written with Local=0;
     * uploads select only Local='1' rows, so these rows are not sent back by Subir_datos.
     */
    private void Obtner_pagos(String cont){
        try{
            JSONObject conten = new JSONObject(cont);
            JSONArray co_Montos = new JSONArray(conten.get("co_Montos").toString());
            JSONArray co_Id_Prestamos = new JSONArray(conten.get("co_Id_Prestamos").toString());
            JSONArray co_Codigos = new JSONArray(conten.get("co_Codigos").toString());
            JSONArray co_Fechas = new JSONArray(conten.get("co_Fechas").toString());
            JSONArray co_Id_usuarios = new JSONArray(conten.get("co_Id_usuarios").toString());
            JSONArray co_descrip = new JSONArray(conten.get("co_descrip").toString());
            JSONArray co_CuotaNo = new JSONArray(conten.get("co_CuotaNo").toString());
            JSONArray co_Restante = new JSONArray(conten.get("co_Restante").toString());
            if(co_Codigos.length()>0) {
                String camps = "Id_Prestamo,Id_usuario,Monto,Descripcion,Codigo,Fecha,CuotaNo,Restante,Local";
                con.Delete_any("Pagos","Id>=0");
                for(int i=0;i<co_Codigos.length();i++){
                    String v=co_Id_Prestamos.get(i)+"]"+co_Id_usuarios.get(i)+
                            "]"+co_Montos.get(i)+"]"+
                            co_descrip.get(i)+"]"+co_Codigos.get(i)+"]"+co_Fechas.get(i)+"]"+co_CuotaNo.get(i)+"]"+co_Restante.get(i)+"]"+0;
                    con.Insertar(camps,v,"Pagos");
                }

            }
            web.loadUrl("javascript:repprgresSyn(`Procesando 4 de 5-pagos ok..`)");
        }catch(Exception ex){
            // The error shown includes contenido, the last content given to actualizar_local, so
            // the server text appears next to the exception.
            web.loadUrl("javascript:showerrp(`" + ex.toString()+contenido + "`)");
        }
    }
    /**
     * Replaces the Prestamos table from parallel p_ arrays when p_Codigos is non-empty, writing
     * each row with Local=0.
     */
    private void SepararDatosCopia(String cont){

        try{
            String Camps="";
            String s="Prestamos";

            JSONObject conten = new JSONObject(cont);
            JSONArray p_Codigos = new JSONArray(conten.get("p_Codigos").toString());
            JSONArray p_Montos = new JSONArray(conten.get("p_Montos").toString());
            JSONArray p_Id_clientes = new JSONArray(conten.get("p_Id_clientes").toString());
            JSONArray p_Id_usuarios = new JSONArray(conten.get("p_Id_usuarios").toString());
            JSONArray p_Intereces=new JSONArray(conten.get("p_Intereces").toString());
            JSONArray p_ModoPagos=new JSONArray(conten.get("p_ModoPagos").toString());
            JSONArray p_CantidaPagos=new JSONArray(conten.get("p_CantidaPagos").toString());
            JSONArray p_Pagos=new JSONArray(conten.get("p_Pagos").toString());
            JSONArray p_Fechas=new JSONArray(conten.get("p_Fechas").toString());
            JSONArray p_Moras=new JSONArray(conten.get("p_Moras").toString());
            JSONArray p_Totales=new JSONArray(conten.get("p_Totales").toString());
            JSONArray p_Estados=new JSONArray(conten.get("p_Estados").toString());
            if(p_Codigos.length()>0){
                con.Delete_any("Prestamos","Id>=0");
            Camps="Codigo,Id_usuario,Monto,Id_cliente,Interes,ModoPago,CantidadPagos,Cuotas,Fecha,Mora,Total,Estado,Local";
            for(int i=0;i<p_Codigos.length();i++){
                String v=p_Codigos.get(i)+"]"+p_Id_usuarios.get(i)+
                        "]"+p_Montos.get(i)+"]"+p_Id_clientes.get(i)+"]"+p_Intereces.get(i)+
                        "]"+p_ModoPagos.get(i)+"]"+p_CantidaPagos.get(i)+"]"+p_Pagos.get(i)+
                        "]"+p_Fechas.get(i)+"]"+p_Moras.get(i)+"]"+p_Totales.get(i)+"]"+p_Estados.get(i)+"]"+0;
                con.Insertar(Camps,v,s);
            }
        }

        }catch(Exception ex){
            Toast.makeText(getApplicationContext(),"Error pres:"+ex.toString(),Toast.LENGTH_SHORT).show();
        }
    }
    /**
     * Creates the channel on Android 8 and later, where a notification needs one. Because id never
     * changes, each call replaces the previous notification, and its text is fixed.
     */
    private  void showNotification(){
        Toast.makeText(getApplicationContext(),"nueva notificacion", Toast.LENGTH_SHORT).show();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, "Notificaciones", NotificationManager.IMPORTANCE_DEFAULT);
            getSystemService(NotificationManager.class).createNotificationChannel(channel);
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.a)
                .setContentTitle("My notification")
                .setContentText("Much longer text that cannot fit one line...")
                .setStyle(new NotificationCompat.BigTextStyle()
                        .bigText("Much longer text that cannot fit one line..."))
                .setPriority(NotificationCompat.PRIORITY_DEFAULT);
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this);
        notificationManager.notify(id, builder.build());
    }
    /**
     * Reads a "]"-separated status reply in which dt[0] selects the page or database action. dt[3]
     * and dt[4] are checked for every status. A reply with fewer than five fields throws after its
     * status branch has run, and the outer catch silently ends processing there.
     */
    private void ValidarBlockeo(String data){
        try{
            String[] dt = data.split("]");
            if (dt[0].equals("Si")==true) {
            }
            if (dt[0].equals("No")==true) {
                web.loadUrl("javascript:show_fromServer(`"+dt[1]+"`,`"+dt[2]+"`)");
            }
            if (dt[0].equals("Normal")==true) {
                web.loadUrl("javascript:showBlok(0)");
                try{
                    // For example, "Normal]a]b]No]Si]" splits into 5 fields because trailing empty
                    // strings are dropped. dt[5] then throws into this inner catch, and processing
                    // continues with dt[3]="No" and dt[4]="Si".
                    if(dt[5].equals("")==false){
                    web.loadUrl("javascript:Nmsj(" + dt[5] + ")");
                    }
                }catch(Exception ex){}

            }
            if (dt[0].equals("Informacion")==true){
                web.loadUrl("javascript:show_fromServer(`"+dt[1]+"`,'"+dt[2]+"')");
            }
            // The reply can directly run Update_2 (table and three more fields) or Delete_any
            // (table and condition) on the local database.
            if (dt[0].equals("Shell")==true){

                if(dt[1].equals("Update")==true) {
                    con.Update_2(dt[2], dt[3], dt[4],dt[5]);
                }
                if(dt[1].equals("Delete")==true) {
                    con.Delete_any(dt[2], dt[3]);
                }
                Toast.makeText(getApplicationContext(), "Shell done.:", Toast.LENGTH_LONG).show();
            }
            if (dt[0].equals("Set cobrador")==true) {
                Toast.makeText(getApplicationContext(), "Modo cobrador activo:", Toast.LENGTH_SHORT).show();
                web.loadUrl("javascript:setModouser2('0',`"+dt[1]+"`)");
            }
            if (dt[0].equals("Set administrador")==true) {
                Toast.makeText(getApplicationContext(), "Modo Administrador activo", Toast.LENGTH_SHORT).show();
                web.loadUrl("javascript:setModouser2('1',`full,full`)");
            }
            if (dt[0].equals("Enviar_datos")==true) {
                path = "Consultas.php?q=2&" + "Insertar&Nombre=" + UserName + "&user=" + UserName;
                Subir_datos();
                Toast.makeText(getApplicationContext(), "Syncronizando datos con servidor", Toast.LENGTH_SHORT).show();
            }
            if (dt[0].equals("Hacer_copia")==true) {
                Toast.makeText(getApplicationContext(), "Copia de segurida automatica", Toast.LENGTH_SHORT).show();
            }
            // Starts an upload with copiauto=1, so its reply is consumed without being shown on
            // the page.
            if (dt[3].equals("Si")==true) {
                path = "Consultas.php?q=2&" + "username=" + UserName;
                copiauto=1;
                Subir_datos();
            }
            if (dt[4].equals("Si")==true) {
                conAnuncio="Si";
             }
            if (dt[4].equals("No")==true) {
                conAnuncio="No";
            }
        }catch(Exception ex){

        }
    }
    /**
     * Copies the SQLite database file in 1 KB chunks into a "backup" folder at the root of
     * external storage. Any failure is shown to the page through showResP.
     */
    private void Hacer_bacupSqlLite(Context context){

        try {

            File dbFile = context.getDatabasePath(DbHelper.Db_Name);
            File exportDir = new File(Environment.getExternalStorageDirectory(), "backup");
            if(!exportDir.exists()){
                exportDir.mkdirs();
                Toast.makeText(getApplicationContext(),"existe",Toast.LENGTH_SHORT).show();
            }else{
                Toast.makeText(getApplicationContext(),"No existe",Toast.LENGTH_SHORT).show();
            }
            File file = new File(exportDir, DbHelper.Db_Name);

            InputStream in = new FileInputStream(dbFile);
            OutputStream out = new FileOutputStream(file);
            // Copy the bits from input stream to output stream
            byte[] buf = new byte[1024];
            int len;

            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
            in.close();
            out.flush();
            out.close();

        } catch (Exception e) {
            e.printStackTrace();
            web.loadUrl("javascript:showResP(`"+e.toString()+"`)");}
    }
    /**
     * Packages the rows not yet synced (Local='1') of Pagos, Moras, Prestamos and Gastos, plus
     * every row of Clientes, Empresa, Cuadres and Eliminados. The tables are joined with "|" in a
     * fixed order and closed with "|datofinales", then sent as reply kind 4.
     */
    private void Subir_datos() {
        from = 4;

        sendData = con.Consultar("select * from Pagos where Local='1'", "2");
        dtMoras = con.Consultar("select * from Moras where Local='1'", "2");
        dtClientes = con.Consultar("select * from Clientes", "2");
        dtPrestamos = con.Consultar("select * from Prestamos where Local='1'", "2");
        dtEmpresa = con.Consultar("select * from Empresa", "2");
        GastosDt = con.Consultar("select * from Gastos where Local='1'", "2");
        CuadresDt = con.Consultar("select * from Cuadres", "2");
        EliminadosDt= con.Consultar("select * from Eliminados", "2");
        Alldata = sendData + "|" + dtPrestamos + "|" + dtClientes + "|" + dtEmpresa + "|" + dtMoras + "|" + GastosDt + "|" + CuadresDt+"|"+EliminadosDt + "|datofinales";
        Conectarweb();

    }
    /**
     * Builds the same package as Subir_datos but writes it through FileHelper for sharing. from is
     * set to 4, but no request is sent.
     */
    private void Copia_en_local(String user){
        from = 4;
        sendData = con.Consultar("select * from Pagos where Local='1'", "2");
        dtMoras = con.Consultar("select * from Moras where Local='1'", "2");
        dtClientes = con.Consultar("select * from Clientes", "2");
        dtPrestamos = con.Consultar("select * from Prestamos where Local='1'", "2");
        dtEmpresa = con.Consultar("select * from Empresa", "2");
        GastosDt = con.Consultar("select * from Gastos where Local='1'", "2");
        CuadresDt = con.Consultar("select * from Cuadres", "2");
        EliminadosDt= con.Consultar("select * from Eliminados", "2");
        Alldata = sendData + "|" + dtPrestamos + "|" + dtClientes + "|" + dtEmpresa + "|" + dtMoras + "|" + GastosDt + "|" + CuadresDt+"|"+EliminadosDt + "|datofinales";
        FileHelper.createAndShareTextFile(MainActivity.this,user+"_prestamos_backup",Alldata);
        Toast.makeText(getApplicationContext(),"Enviar o compartir esta copia de seguridad",Toast.LENGTH_SHORT).show();
    }

    /**
     * Uses its own layout: Clientes | Prestamos | today's Pagos | Empresa | hayNuevo | today's
     * Eliminados | "nul". The caller's from (55) and path are used as they stand.
     */
    private  void ReportarNuevosCobros(){
        String f1=Fecha_actual,f2=Fecha_actual;

        dtClientes = con.Consultar("select Id,Nombre,Codigo,Ruta from Clientes", "2");
        sendData = con.consultar_GporFecha("select Id,Id_prestamo,Monto,Fecha from Pagos WHERE Fecha",f1,f2);
        dtPrestamos = con.Consultar("select Id,Codigo,Monto,Id_cliente,Cuotas from Prestamos", "2");
        String detedata=con.consultar_GporFecha("select Id,Nombre,CodigoR,Fecha from Eliminados WHERE Fecha",f1,f2);
        dtEmpresa = con.Consultar("select * from Empresa", "2");
        Alldata = dtClientes + "|" + dtPrestamos + "|" + sendData + "|" + dtEmpresa + "|" +hayNuevo + "|" + detedata+"|nul";

        Conectarweb();

    }

    /**
     * Unlike Subir_datos, reads every table in full, without the Local filter. Pagos is read on a
     * background thread, and the other tables are read on the UI thread when the callback returns.
     * The UI then shows a "packaging" message until the callback sends or saves the package.
     */
    private void Subir_datos2() {

      Toast.makeText(getApplicationContext(), "Iniciando empaquetado espere..", Toast.LENGTH_SHORT).show();
      web.loadUrl("javascript:showResP(`Empaquetando datos espere..`)");

      from = 4;

      getAllPagos_bg(json -> {

          sendData = json;
          dtMoras = con.Consultar("select * from Moras", "2");
          dtClientes = con.Consultar("select * from Clientes", "2");
          dtPrestamos = con.Consultar("select * from Prestamos", "2");
          dtEmpresa = con.Consultar("select * from Empresa", "2");
          GastosDt = con.Consultar("select * from Gastos", "2");
          CuadresDt = con.Consultar("select * from Cuadres", "2");
          EliminadosDt = con.Consultar("select * from Eliminados", "2");
          Alldata = sendData + "|" + dtPrestamos + "|" + dtClientes + "|" + dtEmpresa + "|" + dtMoras + "|" + GastosDt + "|" + CuadresDt + "|" + EliminadosDt + "|datofinales";

          if (tolocal == false) {
              web.loadUrl("javascript:showResP(`Conectando con servidor y enviando paquetes espere..`)");
              Toast.makeText(getApplicationContext(), "Enviando paquetes al cloud espere..", Toast.LENGTH_SHORT).show();
              copiauto=0;
              Conectarweb();
          }
          if (tolocal == true) {
              Toast.makeText(getApplicationContext(), "Creando copia localmente", Toast.LENGTH_SHORT).show();
              String fileName = obtenerNombreArchivoConFecha();
              // Inside a lambda, this still refers to MainActivity, which serves as the Context
              // here.
              guardarBackupEnDownloads(this, Alldata, fileName);
          }
      });

  }
  /**
   * Runs the Pagos query off the UI thread and then delivers the result on the UI thread, so the
   * callback can touch the WebView and toasts.
   */
  private void getAllPagos_bg(JsonCallback callback) {
    new Thread(() -> {
      String json = con.Consultar_hilo("select * from Pagos");
      runOnUiThread(() -> callback.onResult(json));
    }).start();
  }

  /**
   * Single-method callback, so getAllPagos_bg can take a lambda.
   */
  public interface JsonCallback {
    void onResult(String json);
  }

  /**
   * Produces names of the form BACKUP_<UserName>_PrestaFacil_<yyyyMMdd_HHmmss>. The extension is
   * added by guardarBackupEnDownloads.
   */
  public String obtenerNombreArchivoConFecha() {
    SimpleDateFormat formato = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault());
    String fechaHora = formato.format(new Date());
    return "BACKUP_"+UserName+"_PrestaFacil_" + fechaHora;
  }
  public void guardarBackupEnDownloads(Context context, String contenido, String nombreArchivo) {
    // On Android 10 and later, the file is inserted through MediaStore into the shared Downloads
    // collection, so no storage permission is needed. Only this branch reports the file name to
    // the page.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      // Android 10+
      ContentValues values = new ContentValues();
      values.put(MediaStore.Downloads.DISPLAY_NAME, nombreArchivo + ".txt");
      values.put(MediaStore.Downloads.MIME_TYPE, "text/plain");
      values.put(MediaStore.Downloads.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS);

      ContentResolver resolver = context.getContentResolver();
      Uri uri = resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values);

      try (OutputStream out = resolver.openOutputStream(uri)) {
        out.write(contenido.getBytes(StandardCharsets.UTF_8));
        Toast.makeText(context, "Backup guardado en Descargas", Toast.LENGTH_SHORT).show();
        web.loadUrl("javascript:showerrp('Copia creada como:<br/>"+nombreArchivo+".txt')");
      } catch (IOException e) {
        e.printStackTrace();
        Toast.makeText(context, "Error al guardar backup", Toast.LENGTH_SHORT).show();
      }

    } else {
      // Android 9 o menor
      File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
      // On older versions, the file is written directly into the public Downloads directory, which
      // depends on the storage permission requested at startup.
      File file = new File(downloads, nombreArchivo + ".txt");

      try (FileOutputStream out = new FileOutputStream(file)) {
        out.write(contenido.getBytes(StandardCharsets.UTF_8));
        Toast.makeText(context, "Backup guardado en Descargas", Toast.LENGTH_SHORT).show();
      } catch (IOException e) {
        e.printStackTrace();
        Toast.makeText(context, "Error al guardar backup", Toast.LENGTH_SHORT).show();
      }
    }
  }




    /**
     * Fills only the table named by q, along with Empresa, which is always included. The other
     * slots stay empty and there is no Eliminados slot. For q="Moras" the text is
     * "|||<Empresa>|<Moras>|||Datos|". Each if governs only the query line after it, so the
     * following reset lines always run.
     */
    private void Subir_datos_Espcificos(String q){
        from = 14;
        sendData="";
        if(q.equals("Pagos")==true)
            sendData = con.Consultar("select * from Pagos", "2");
            dtMoras="";
            if(q.equals("Moras")==true)
             dtMoras = con.Consultar("select * from Moras", "2");
            dtClientes="";
            if(q.equals("Clientes")==true)
             dtClientes = con.Consultar("select * from Clientes", "2");
            dtPrestamos="";
            if(q.equals("Prestamos")==true)
             dtPrestamos = con.Consultar("select * from Prestamos", "2");
            dtEmpresa = con.Consultar("select * from Empresa", "2");
            GastosDt="";
            if(q.equals("Gastos")==true)
             GastosDt = con.Consultar("select * from Gastos", "2");
            CuadresDt="";
            if(q.equals("Cuadres")==true)
             CuadresDt = con.Consultar("select * from Cuadres", "2");
            Alldata = sendData + "|" + dtPrestamos + "|" + dtClientes + "|" + dtEmpresa + "|"
                     + dtMoras + "|" + GastosDt + "|" + CuadresDt+"|Datos|";

        // The package and path go to the page's GetdataCopiaseg, which makes the request; from=14
        // has no branch in Conectarweb.
        web.loadUrl("javascript:GetdataCopiaseg(`" + Alldata + "`,`"+path+"`)");
    }
    private void MostrarNotificacion(String datos){
         Toast.makeText(getApplicationContext(),datos,Toast.LENGTH_SHORT).show();
    }

    /**
     * Clears the device list, names the target, finds and opens the device, then prints a short
     * line to confirm. printer.errResult explains a failure.
     */
    private void save_printer(String name){
        try{

            printer.DtDiveces = "";
            printer.ConectTo =name;
            Toast.makeText(getApplicationContext(),"Vinculando con "+name, Toast.LENGTH_SHORT).show();
            printer.findBT(getApplicationContext());
            bloth_sta = printer.openBT(getApplicationContext());

            if (bloth_sta == 1) {
                Toast.makeText(getApplicationContext(), "Conectado exitosamente", Toast.LENGTH_SHORT).show();
                printer.texto_norm("....");
                printer.Salto();

            } else {
                Toast.makeText(getApplicationContext(), "No se pudo conectar, elegir un dispositivo:" + printer.errResult, Toast.LENGTH_SHORT).show();
            }


        }catch(Exception ex){
            Toast.makeText(getApplicationContext(),"err"+ex.toString(), Toast.LENGTH_SHORT).show();
        }
    }
    /**
     * When printerSta is "No", it connects and then either prints the pending printDt (froPrin=1)
     * or notifies the page. When printerSta is already "Si", it only sets it to "No" and reports
     * the printer as connected, so the next call goes through the connect path again.
     */
    private void conect_print(String nameprint){
        try{

            if(printerSta.equals("No")){
            printer.DtDiveces = "";
            printer.ConectTo =nameprint;
            printer.findBT(getApplicationContext());
            bloth_sta = printer.openBT(getApplicationContext());

            if (bloth_sta == 1) {
             printerSta="Si";
                    if(froPrin==1){
                        ImprimirG(printDt);
                    }else{
                        printer.Salto();
                        web.loadUrl("javascript:Conectada()");
                    }

            } else {
                // On failure, the page receives the device list gathered by findBT so the user can
                // pick another printer.
                web.loadUrl("javascript:show_dis(\""+printer.DtDiveces+"\")");
                if(printer.errResult.equals("")==false){
                    web.loadUrl("javascript:errprint(\""+printer.errResult+"\")");
                }
                Toast.makeText(getApplicationContext(), "No se pudo conectar, elegir un dispositivo", Toast.LENGTH_SHORT).show();

            }

            }else{
                printerSta="No";
               Toast.makeText(getApplicationContext(),"Ya esta conectada.",Toast.LENGTH_SHORT).show();
            }
        }catch(Exception ex){
            Toast.makeText(getApplicationContext(),"err"+ex.toString(), Toast.LENGTH_SHORT).show();
        }
    }
    /**
     * When no printer is marked connected, tries to connect with the current target; on failure,
     * sends the page the discovered devices. When one is marked connected, asks the page to print
     * instead.
     */
    private void Mostrar_listaDivices(){

        try{
        if(printerSta.equals("No")){
            printer.DtDiveces = "";
            printer.findBT(getApplicationContext());
            bloth_sta = printer.openBT(getApplicationContext());

            if (bloth_sta == 1) {
                web.loadUrl("javascript:Conectada()");
                printer.texto_norm("---");
                printer.Salto();

            } else {
                web.loadUrl("javascript:show_dis(\""+printer.DtDiveces+"\")");
                if(printer.errResult.equals("")==false){
                    web.loadUrl("javascript:errprint(\""+printer.errResult+"\")");
                }
                Toast.makeText(getApplicationContext(), "No se pudo conectar, elegir un dispositivo:"+printer.errResult, Toast.LENGTH_SHORT).show();

            }

        }else{
            web.loadUrl("javascript:print_datas()");
        }
        }catch(Exception ex){
            Toast.makeText(getApplicationContext(),"err"+ex.toString(), Toast.LENGTH_SHORT).show();
        }
    }
    /**
     * Returns the value of column buscar from the last row the query returns, or "" when there are
     * no rows, no such column or an error. It also builds a JSON text of all rows that is not
     * returned.
     */
    private String Ger_anyCampos(String q,String buscar){
        String res="";
        int x = 0;
        String camp = "", values = "";
        try {
            Cursor c = con.Consultar_all(q);

            int mx = c.getCount();
            int allColum = c.getColumnCount();
            if (c.moveToFirst()) {
                do {
                    for (int i = 0; i < allColum; i++) {
                        if(c.getColumnName(i).equals(buscar)==true){
                            res=c.getString(i);
                        }
                        if (i < allColum - 1) {
                            values += "\"" + c.getColumnName(i) + "\":" + "\"" + c.getString(i) + "\",";
                        } else {
                            values += "\"" + c.getColumnName(i) + "\":" + "\"" + c.getString(i) + "\"";
                        }
                    }
                    values = utf_converter(values);

                    if (x < mx - 1) {
                        camp += "{ " + values + "},";
                    } else {
                        camp += "{ " + values + " }";
                    }
                    values = "";
                    x++;
                } while (c.moveToNext());
            }
            c.close();

            String r = "{ \"tabla\" : [" + camp + " ]}";

        }catch(Exception ex){
            String er="erroconsulta:"+ex.toString();
            Toast.makeText(getApplicationContext(),"done:"+er, Toast.LENGTH_SHORT).show();
        }
        return res;
    }

    /**
     * Builds the result JSON on a worker thread and returns to the UI thread to call the page.
     * JSONObject.quote turns the JSON text into a JavaScript string literal, so json_creator
     * receives a string whatever quotes the data contains.
     */
    private void Consultar_new2(String q,String from) {

        // Hilo separado para no bloquear la UI
        new Thread(() -> {
            StringBuilder camp = new StringBuilder();

            try {
                Cursor c = con.Consultar_all(q);

                // The cursor is closed only inside this branch, that is, only when the query
                // returned a row.
                if (c != null && c.moveToFirst()) {
                    int mx = c.getCount();
                    int allColum = c.getColumnCount();
                    int x = 0;

                    do {
                        StringBuilder values = new StringBuilder();
                        for (int i = 0; i < allColum; i++) {
                            values.append("\"")
                                    .append(c.getColumnName(i))
                                    .append("\":\"")
                                    .append(c.getString(i))
                                    .append("\"");
                            if (i < allColum - 1) values.append(",");
                        }

                        // Each row's values pass through utf_converter before being wrapped in
                        // braces.
                        String row = utf_converter(values.toString());
                        camp.append("{").append(row).append("}");
                        if (x < mx - 1) camp.append(",");
                        x++;

                    } while (c.moveToNext());

                    c.close();
                }

                String r = "{ \"tabla\" : [" + camp + "] }";

                // Volver a UI thread para ejecutar JS
                runOnUiThread(() -> {
                    web.evaluateJavascript("json_creator(" + JSONObject.quote(r) + ","+from+");", null);
                });

            } catch (Exception ex) {
                String er = "erroconsulta:" + ex.toString();
                runOnUiThread(() -> {
                    web.evaluateJavascript("showinfo(`" + er + "`);", null);
                });
            }
        }).start();
    }

    /**
     * Same JSON shape as Consultar_new2 but built on the UI thread, and placed inside a JavaScript
     * template literal rather than a quoted string.
     */
    private void Consultar(String q,String from) {
        try{
            int x = 0;

            String camp = "", values = "";
            Cursor c = con.Consultar_all(q);
            int mx = c.getCount();
            int allColum = c.getColumnCount();
            if(c.moveToFirst()){
               do {
                   for (int i = 0; i < allColum; i++) {
                       if (i < allColum - 1) {
                           values += "\"" + c.getColumnName(i) + "\":" + "\"" + c.getString(i) + "\",";
                       } else {
                           values += "\"" + c.getColumnName(i) + "\":" + "\"" + c.getString(i) + "\"";
                       }

                   }
                   values = utf_converter(values);

                   if (x < mx - 1) {
                       camp += "{ " + values + "},";
                   } else {
                       camp += "{ " + values + " }";
                   }
                   values = "";
                   x++;
               }

               while (c.moveToNext());
            }
            c.close();
             String r = "{ \"tabla\" : [" + camp + " ]}";

             web.loadUrl("javascript:json_creator(`"+r+"`,"+from+")");

        }catch(Exception ex){

           String er="erroconsulta:"+ex.toString();
           web.loadUrl("javascript:showinfo(`"+er+"`)");
        }
    }
    /**
     * Replaces seven percent-encoded accented letters with plain ASCII, for example "Jos%C3%A9"
     * becomes "Jose". Any other percent sequence is left unchanged.
     */
    private String utf_converter(String text){
        if(text.contains("%C3%A1")==true){
            text=text.replace("%C3%A1","a");
        }
        if(text.contains("%C3%AD")==true){
            text=text.replace("%C3%AD","i");
        }
        if(text.contains("%C3%A9")==true){
            text=text.replace("%C3%A9","e");
        }
        if(text.contains("%C3%B3")==true){
            text=text.replace("%C3%B3","o");
        }
        if(text.contains("%C3%BA")==true){
            text=text.replace("%C3%BA","u");
        }
        if(text.contains("%C3%B1")==true){
            text=text.replace("%C3%B1","n");
        }
        if(text.contains("%C3%81")==true){
            text=text.replace("%C3%81","A");
        }
        return text;
    }
    /**
     * Reloads the local tables on one worker thread in a fixed order: clients, then loans,
     * payments and moras. actualizar_local first empties Pagos, Prestamos and Moras, so the later
     * steps must run after it. Each step has its own catch, so a failing step does not stop the
     * others, and the final "Finalizado" message is posted regardless.
     */
    public   void actualizar_conHilos(String cont){
        Handler mainHandler = new Handler(Looper.getMainLooper());
        new Thread(() -> {

            mainHandler.post(() -> web.loadUrl("javascript:repprgresSyn('1 de 5 iniciando...')"));
            try {
                actualizar_local(cont);
            } catch (Exception e) {
                Log.e("ERROR", "Falló proceso", e);
                new Handler(Looper.getMainLooper())
                        .post(() ->  web.loadUrl("javascript:repprgresSyn('"+e.toString()+"')"));
            }
            mainHandler.post(() -> web.loadUrl("javascript:repprgresSyn('1 ok,2 de 5 procesando...')"));
            try {
                SepararDatosCopia(cont); //prestamos procesado
            } catch (Exception e) {
                new Handler(Looper.getMainLooper())
                        .post(() ->  web.loadUrl("javascript:repprgresSyn('"+e.toString()+"')"));
            }
            mainHandler.post(() -> web.loadUrl("javascript:repprgresSyn('2 ok. 3 de 5 procesando...')"));
            try {
                Obtner_pagos(cont);
            } catch (Exception e) {
                new Handler(Looper.getMainLooper())
                        .post(() ->  web.loadUrl("javascript:repprgresSyn('"+e.toString()+"')"));

            }
            mainHandler.post(() -> web.loadUrl("javascript:repprgresSyn('3 ok. 4 de 5 procesando')"));
            try {
                Obtner_Moras(cont);
            } catch (Exception e) {
            }
            mainHandler.post(() -> web.loadUrl("javascript:repprgresSyn(`4 ok, 5 de 5 procesado`)"));
            mainHandler.post(() -> web.loadUrl("javascript:repprgresSyn(`Finalizado, synconizacion completada ✔`)"));
        }).start();
    }
    /**
     * Keeps the content in contenido for Obtner_pagos' error message. Replies shorter than 110
     * characters leave every table untouched. Longer ones empty six tables before the Clientes
     * rows are rebuilt from parallel c_ arrays.
     */
    public void actualizar_local(String cont){
       contenido=cont;
       if(cont.length()>=110){
        con.Delete_any("Clientes","Id>=0");
        con.Delete_any("Pagos","Id>=0");
        con.Delete_any("Prestamos","Id>=0");
        con.Delete_any("Moras","Id>=0");
        con.Delete_any("Eliminados","Id>=0");
        con.Delete_any("Gastos","Id>=0");
           try{
               String clav="",Nomb="",ced="",ruta="",cel="",dir="",fini="",lat="",lon="",nota="";
               String Campos="Codigo,Nombre,Cedula,Ruta,Celular,Direccion,Fecha,Lat,Lon,Id_usuario,Fecha_inicio,Nota";
               JSONObject conten = new JSONObject(contenido);
               JSONArray Claves = new JSONArray(conten.get("c_Codigos").toString());
               JSONArray Nombres = new JSONArray(conten.get("c_Nombre").toString());
               JSONArray Ceds = new JSONArray(conten.get("c_Cedulas").toString());
               JSONArray Rutas = new JSONArray(conten.get("c_Rutas").toString());
               JSONArray Tels = new JSONArray(conten.get("c_Celulares").toString());
               JSONArray Dirs = new JSONArray(conten.get("p_Direcciones").toString());
               JSONArray FechaIn = new JSONArray(conten.get("c_Fechas").toString());
               JSONArray Lats = new JSONArray(conten.get("c_Lats").toString());
               JSONArray Lons = new JSONArray(conten.get("c_Lon").toString());
               JSONArray Notas = new JSONArray(conten.get("Notas").toString());

               if(Nombres.length()>0){
                   con.Delete_any("Clientes","Id>=0");
                   for(int i=0;i<Nombres.length();i++){
                       clav=Claves.get(i).toString();
                       Nomb=Nombres.get(i).toString();
                       ced=Ceds.get(i).toString();
                       ruta=Rutas.get(i).toString();
                       cel=Tels.get(i).toString();
                       dir=Dirs.get(i).toString();
                       fini=FechaIn.get(i).toString();
                       lat=Lats.get(i).toString();
                       lon=Lons.get(i).toString();
                       nota=Notas.get(i).toString();
                       // Id_usuario is written as 0, and the c_Fechas value fills both Fecha and
                       // Fecha_inicio.
                       String vals=clav+"]"+Nomb+"]"+ced+"]"+ruta+"]"+cel+"]"+
                               dir+"]"+fini+"]"+lat+"]"+lon+"]"+0+"]"+fini+"]"+nota;

                       con.Insertar(Campos,vals,"Clientes");
                   }
               }

           }catch(Exception ex){
            // These messages show Dat, the last server reply, rather than the content that failed
            // to parse.
            Toast.makeText(getApplicationContext(),"error al procesar:"+Dat, Toast.LENGTH_SHORT).show();
            web.loadUrl("javascript:showinfoerr(\""+"Error en los datps:"+ex.toString()+" res:"+Dat+"\")");
           }

         }else{
               Toast.makeText(getApplicationContext(),"Contenido no apto:"+cont, Toast.LENGTH_SHORT).show();
           }
    }
    /**
     * Shows a cancelable dialog titled "Notificacion" with the given text and no buttons.
     */
    private void mostrarAlert(String info){
        AlertDialog.Builder alerta=new AlertDialog.Builder(this);
        alerta.setMessage(info)
                .setCancelable(true);
        AlertDialog titulo=alerta.create();
        titulo.setTitle("Notificacion");
        titulo.show();
    }
    private void Conectarweb(){
        // The request and its reply keep this call's from, path and data, whatever the timer sets meanwhile
        final int fromEnvio=from;
        final String url=urlServidor+path,datos=Alldata,empresa=EmpresaName;
        try{
            // The request runs on its own thread through servercon.veificar_p_on with the URL,
            // body and company name. The reply returns to the UI thread, and only there are Dat
            // and the page touched.
            Thread t=new Thread(new Runnable() {
                @Override
                public void run() {
                     String res;
                     try{
                         // The encoded string is discarded. Only the UnsupportedEncodingException
                         // path of this call affects res.
                         URLEncoder.encode(url,"UTF-8");
                        res=servercon.veificar_p_on(url,datos,empresa);
                    }catch (UnsupportedEncodingException e) {
                         res=e.toString();
                        e.printStackTrace();
                    }
                        final String respuesta=res;
                        MainActivity.this.runOnUiThread(new Runnable() {
                        public void run() {
                            // Dispatch uses the snapshot taken before the thread started. Codes
                            // without a branch here (for example 5, 14 and 45) only update Dat.
                            int from=fromEnvio;
                            Dat=respuesta;
                            // An automatic copy started by ValidarBlockeo sets copiauto=1. Its
                            // reply is consumed here without display, and the flag returns to 0.
                            if(from==4){
                                if(copiauto==0){
                                    web.loadUrl("javascript:showResP(`"+Dat+"`)");
                                    Toast.makeText(getApplicationContext(),"Iniciando syncronizacion",Toast.LENGTH_SHORT).show();
                                }else{
                                    copiauto=0;
                                }
                            }
                            if(from==6){
                                actualizar_conHilos(Dat);
                            }
                            if(from==7){
                                Toast.makeText(getApplicationContext(),"Listo: "+Dat, Toast.LENGTH_SHORT).show();
                            }
                            if(from==0){
                                web.loadUrl("javascript:showinfoConection(`"+Dat+"`)");
                            }
                            if(from==10){
                                Toast.makeText(getApplicationContext(),Dat,Toast.LENGTH_SHORT).show();
                            }
                            if(from==11){
                                ValidarBlockeo(Dat);
                            }
                            if(from==12){
                                Toast.makeText(getApplicationContext(),"Server dice "+Dat,Toast.LENGTH_SHORT).show();
                            }
                            if(from==13){
                                if(Dat.contains("registrado exitosamente")==true){
                                  web.loadUrl("javascript:salir();");
                                }
                                Toast.makeText(getApplicationContext(),"Server dice: "+Dat,Toast.LENGTH_SHORT).show();
                            }
                            // A reply containing the success text sets ServerIsok and counts
                            // consecutive successes in tConect. Any other reply, including an
                            // error text from the request, clears both and reports a
                            // disconnection.
                            if(from==50){

                                    if(Dat.contains("Syncronizado con servidor")){
                                        ServerIsok=true;
                                        if(tConect==0) {
                                            Toast.makeText(getApplicationContext(), "DE NUEVO ENLINEA", Toast.LENGTH_SHORT).show();
                                        }
                                        tConect++;
                                    }else{
                                        tConect=0;
                                        ServerIsok=false;
                                        Toast.makeText(getApplicationContext(), "Desconectado de servidor", Toast.LENGTH_SHORT).show();
                                    }
                            }
                            if(from==51){
                                if(Dat.contains("Syncronizado con servidor")){
                                    Toast.makeText(getApplicationContext(), "CONEXION EXITOSA", Toast.LENGTH_SHORT).show();
                                }else{
                                    Toast.makeText(getApplicationContext(), "Error, No Hay conexion con servidor", Toast.LENGTH_SHORT).show();
                                }

                            }
                            if(from==52){
                                Toast.makeText(getApplicationContext(),Dat,Toast.LENGTH_SHORT).show();
                            }
                            if(from==59){
                                // Accepts any reply containing "20" and passes the whole reply to
                                // the page's activarLocal.
                                if(Dat.contains("20")==true){
                                    web.loadUrl("javascript:activarLocal(\""+Dat+"\")");
                                    web.loadUrl("javascript:resetOnline()");
                                }else{
                                    Toast.makeText(getApplicationContext(), "Activacion no autorizada o formato no compatible", Toast.LENGTH_SHORT).show();
                                }

                                 }
                            // ValidarUsersLive tests Dat, which has just been set to this same
                            // reply.
                            if(from==60){
                                  ValidarUsersLive(Dat);
                            }
                            // hayNuevo is cleared only when the reply contains "Notificado".
                            // Otherwise the report stays pending and the timer sends it again on a
                            // later cycle.
                            if(from==55){
                                notipagoTime=0;
                               if(Dat.contains("Notificado")==true){
                                   hayNuevo="";
                               }
                                Toast.makeText(getApplicationContext(),"Notificado:"+Dat,Toast.LENGTH_SHORT).show();
                            }
                        }
                    });

                }
            }) ;
            t.start();

        }catch(Exception ex){
        web.loadUrl("javascript:showinfo(`" +ex.toString()+": "+Dat + "`)");
       }

    }

    /**
     * Expects a reply of at least seven "]"-separated fields: name, phone, server, company, user,
     * key, date. The Empresa table is rebuilt from them, the page gets the login, and the activity
     * is recreated, so onCreate reads the new server from Codigo. A reply of "No" still falls
     * through to the Dat length check below.
     */
    public void ValidarUsersLive(String content){

        try{
            if(content.equals("No")==true){
                Toast.makeText(getApplicationContext(),"Usuario incorrecto o no existe",Toast.LENGTH_SHORT).show();
            }
            if(Dat.length()>10){

                String [] dt=content.split("]");
                /*dt[0]=nombre
                 dt[1]=telefono
                 dt[2]=servidor
                 dt[3]=Empresa
                 dt[4]=usuario
                 dt[5]=clave
                 dt[6]=fechaB*/
                if(dt.length>=7){
                    String nombre=dt[0];
                    String Empresa=dt[3];
                    String servidor=dt[2];
                    String usuario=dt[4];
                    String clave=dt[5];
                    String fechaB=dt[6];
                    String Telefono=dt[1];
                    String direcc="Toda parte";
                    con.Delete_any("Empresa","Id>=0");
                    String Camps="Nombre,Telefono,Direccion,Codigo,Fecha,Eslogan,NombreU,UserU,claveU,CodigoU,Auto_update";
                    // For "A]1]srv]E]u]k]f" the row is Nombre=E, Codigo=srv and both claveU and
                    // CodigoU set to k, with fixed Direccion and Eslogan and Auto_update "No".
                    String vals=Empresa+"]"+Telefono+"]"+direcc+"]"+servidor+"]"+fechaB+"]Dinero facil]"+nombre+"]"+usuario+"]"+clave+"]"+clave+"]No";
                    con.Insertar(Camps,vals,"Empresa");
                    web.evaluateJavascript("javascript:SetUserLogin(`"+usuario+"`,`"+clave+"`)",null);
                    Toast.makeText(getApplicationContext(),"Cierra y abre la applicacion", Toast.LENGTH_LONG).show();
                    // The sleep blocks the calling thread, the UI thread on both call paths, for 3
                    // s before recreate.
                    Thread.sleep(3000);
                    restarApp();
                }else{
                    Toast.makeText(getApplicationContext(),"Error de informacion:"+dt.length,Toast.LENGTH_SHORT).show();
                }


            }else{
                Toast.makeText(getApplicationContext(),"Usuario o clave incorrectos",Toast.LENGTH_SHORT).show();
            }

        }catch(Exception ex){
            web.evaluateJavascript("javascript:lanzarExcep(`"+ex.toString()+"`)",null);
            Toast.makeText(getApplicationContext(),"Nota:"+ex.toString(), Toast.LENGTH_SHORT).show();
        }

    }
    /**
     * Sets Codigo (the server base) to serv and CodigoU to "00001" on every Empresa row with Id>0.
     */
    public void updateServ(String serv){
        String vals=serv+"]00001";
        con.Update("Codigo,CodigoU",vals,"Empresa","Id>0");
    }
    public void restarApp(){
        // recreate rebuilds the activity, so onCreate runs again and re-reads the Empresa values.
        recreate();
    }
   /**
    * Renders the receipt text to a PNG through crear_imagen_texto and then opens a share chooser.
    * Below Android 7 a file URI is shared; from 7 on, a FileProvider content URI with a read grant
    * is used. Any failure goes to the page's showErr and shows a toast.
    */
   public void Enviar_recibo(String te){
        try{

            crear_imagen_texto(te);
            if(androidVersion<Build.VERSION_CODES.N){
                Intent share = new Intent(Intent.ACTION_SEND);
                share.setType("image/png");
                share.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(imgPath));
                share.putExtra(Intent.EXTRA_TEXT,"Recibo");
                startActivity(Intent.createChooser(share, "Compartir Recibo v<24"));
            }else{
                // The authority must match a FileProvider declared as <package>.provider, and
                // imgPath must lie under one of its configured paths.
                Uri apkURI = FileProvider.getUriForFile(
                        getApplicationContext(),
                        getPackageName() + ".provider",
                        imgPath);
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setDataAndType(apkURI,"image/png");
                intent.putExtra(Intent.EXTRA_STREAM, apkURI);
                intent.putExtra(Intent.EXTRA_TEXT,"Recibo");
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                startActivity(Intent.createChooser(intent, "Compartir Recibo"));
            }


        }catch(Exception ex){
          String res=ex.toString();
          web.loadUrl("javascript:showErr(`" +vs+" "+res+ "`)");
          Toast.makeText(getApplicationContext(),"Tire un capture a esta pantalla para compartir",Toast.LENGTH_SHORT).show();
        }

    }
    private void createFolder(){

        try{

            // Creates a PrestamosCs folder under the public DCIM directory when absent and reports
            // whether it was created or already there.
            File f=new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM),"/PrestamosCs");
            if(f.exists()==false){
                f.mkdir();
                Toast.makeText(getApplicationContext(),"creado",Toast.LENGTH_SHORT).show();
            }else{
                Toast.makeText(getApplicationContext(),"ya existe",Toast.LENGTH_SHORT).show();
            }

        }catch(Exception ex){
            String res=ex.toString();
            web.loadUrl("javascript:showErr(`" +vs+" "+res+ "`)");
            Toast.makeText(getApplicationContext(),"Error al guardar",Toast.LENGTH_SHORT).show();
        }
    }
    /**
     * Running vertical offset shared by crear_imagen_texto and DrawText. It is reset to 10 at the
     * start of each receipt.
     */
    int yD=10;
    /**
     * Input is "]"-separated segments of the form "mode,text". The segment needs a comma, because
     * dtr[1] is read even for modes that ignore it. Text after a second comma is dropped.
     */
    public Bitmap crear_imagen_texto(String Cadena) throws IOException {
        String dt[]=Cadena.split("]");
        int hl=500;
        yD=10;
        // The canvas is a fixed 300×500 px. DrawText moves the origin down by a growing step, so
        // segment origins fall at y=21, 33, 46 and so on. From the 23rd segment (y=516) onward,
        // origins lie below the bitmap and that text is not visible.
        Bitmap b=Bitmap.createBitmap(
                300,
                hl,
                Bitmap.Config.ARGB_8888);
        Canvas c=new Canvas(b);
        c.drawRGB(247,251,251);
        c.drawBitmap(b,0f,0f,null);
        c.translate(1,yD);
        for(int i=0;i<dt.length;i++){
            String[] dtr=dt[i].split(",");
            DrawText(dtr[1],c,b,dtr[0]);
        }

        File dir= Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);

        dir.mkdirs(); // make sure it exists.
        // The file is named with the current time in milliseconds. imgPath records it for
        // Enviar_recibo.
        String fileName=String.format("%d.png",System.currentTimeMillis());
        File outFile=new File(dir,fileName);
        imgPath=outFile;
        FileOutputStream outStream=new FileOutputStream(outFile);
        b.compress(Bitmap.CompressFormat.PNG,100, outStream);
        outStream.flush();

        outStream.close();
        return b;
    }

    /**
     * Each drawing mode bumps yD by one and translates the canvas by the new yD before drawing.
     * The translations accumulate, so each segment starts below the previous one. Layouts wrap at
     * the bitmap width minus 8 px (292 px here). "Salto" and unknown modes neither draw nor move.
     */
    private void DrawText(String text, Canvas c, Bitmap b, String modo) {
        TextPaint textPaint = new TextPaint();
        textPaint.setAntiAlias(true);

        if(modo.equals("Normal")){

            yD++;
            textPaint.setTextSize(14);
            textPaint.setTextAlign(Paint.Align.LEFT);
            textPaint.setColor(Color.BLACK);
            textPaint.setAlpha(-1);
            StaticLayout sl = new StaticLayout(text, textPaint, b.getWidth()-8, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false);

            c.translate(0, yD);
            sl.draw(c);
        }
        if(modo.equals("NormalC")){

            yD++;
            textPaint.setTextSize(14);
            textPaint.setColor(Color.BLACK);
            textPaint.setAlpha(-1);
            StaticLayout sl = new StaticLayout(text, textPaint, b.getWidth()-8, Layout.Alignment.ALIGN_CENTER, 1.0f, 0.0f, false);

            c.translate(0, yD);
            sl.draw(c);
        }
        if(modo.equals("Titulo")){

            yD++;
            textPaint.setTextSize(15);
            textPaint.setColor(Color.BLACK);
            textPaint.setAlpha(-1);
            StaticLayout sl = new StaticLayout(text, textPaint, b.getWidth()-8, Layout.Alignment.ALIGN_CENTER, 1.0f, 0.0f, false);

            c.translate(0, yD);
            sl.draw(c);
        }
        // Ignores the given text and draws a fixed dash line, centered.
        if(modo.equals("Line")){

            yD++;
            text="------------------------------------------------------------------------";
            textPaint.setTextSize(14);
            textPaint.setColor(Color.BLACK);
            textPaint.setAlpha(-1);
            StaticLayout sl = new StaticLayout(text, textPaint, b.getWidth()-8, Layout.Alignment.ALIGN_CENTER, 1.0f, 0.0f, false);
            c.translate(0, yD);
            sl.draw(c);
        }
        if(modo.equals("Big")){

            yD++;
            textPaint.setTextSize(15);
            textPaint.setTextAlign(Paint.Align.LEFT);
            textPaint.setColor(Color.BLACK);
            textPaint.setAlpha(-1);
            StaticLayout sl = new StaticLayout(text, textPaint, b.getWidth()-8, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false);
            c.translate(0, yD);
            sl.draw(c);
        }
        // Draws an empty layout, so it only advances the origin by the next step.
        if(modo.equals("Enter")){
            text="";
            yD++;
            textPaint.setTextSize(15);
            textPaint.setTextAlign(Paint.Align.LEFT);
            textPaint.setColor(Color.BLACK);
            textPaint.setAlpha(-1);
            StaticLayout sl = new StaticLayout(text, textPaint, b.getWidth()-8, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false);
            c.translate(0, yD);
            sl.draw(c);
        }
        if(modo.equals("Salto")){

        }
    }

    /**
     * Sends each "]"-separated segment to the printer according to its mode. Unlike the image
     * path, mode and text are separated by "_", so any "_" inside the text cuts it short. Nothing
     * prints unless the last openBT returned 1.
     */
    private void ImprimirG(String Cadena) {

        try {
            if (bloth_sta == 1) {

                String[] dt = Cadena.split("]");
                for (int i = 0; i < dt.length; i++) {
                    String[] dtr = dt[i].split("_");

                    if (dtr[0].equals("Normal")) {
                        printer.texto_norm(dtr[1]);
                    }
                    if (dtr[0].equals("NormalC")) {
                        printer.GetTextNormal(dtr[1]);
                    }
                    if (dtr[0].equals("Titulo")) {
                        printer.GetText(dtr[1]);
                    }
                    if (dtr[0].equals("Line")) {
                        printer.texto_norm(printer.line);
                    }
                    if (dtr[0].equals("Big")) {
                        printer.Big(dtr[1]);
                    }
                    if (dtr[0].equals("Enter")) {
                        printer.Enter();
                    }
                    if (dtr[0].equals("Salto")) {
                        printer.Salto();
                    }

                }
                Toast.makeText(getApplicationContext(), "Imprimiendo...", Toast.LENGTH_SHORT).show();
            } else {

                Toast.makeText(getApplicationContext(), "Conecta la impresora por favor.", Toast.LENGTH_SHORT).show();
            }
        } catch (Exception ex) {
            Toast.makeText(getApplicationContext(), "Error al imprimir:" + ex.toString(), Toast.LENGTH_SHORT).show();
        }

        }
    /**
     * Runs findBT and openBT on a worker thread, then moves to the UI thread to update state,
     * print a pending receipt or send the page the device list. printerSta is read on the worker
     * thread before any connection attempt.
     */
    private void conectAutoPrinter(final String printerName){

            Thread hilo1=new Thread(new Runnable() {
                @Override
                public void run() {
                    try{

                        if(printerSta.equals("No")){
                            printer.DtDiveces = "";
                            printer.ConectTo =printerName;
                            printer.findBT(getApplicationContext());
                            bloth_sta = printer.openBT(getApplicationContext());

                            // Toasts, the page and printing go on the UI thread
                            runOnUiThread(() -> {
                            if (bloth_sta == 1) {
                                printerSta="Si";
                                  // froPrin is cleared before printing, so a receipt waiting for
                                  // this connection is printed at most once.
                                  if(froPrin==1){
                                      froPrin=0;
                                      ImprimirG(printDt);
                                   }
                            } else {
                                web.loadUrl("javascript:show_dis(\""+printer.DtDiveces+"\")");
                                Toast.makeText(getApplicationContext(), "No se pudo conectar automaticamente con un printer.", Toast.LENGTH_SHORT).show();

                            }
                            });

                        }else{
                            runOnUiThread(() -> Toast.makeText(getApplicationContext(),"ya esta conectado a "+printerName, Toast.LENGTH_SHORT).show());
                        }
                    }catch(Exception ex){
                        runOnUiThread(() -> Toast.makeText(getApplicationContext(),"Error al conectar automaticamente", Toast.LENGTH_SHORT).show());
                    }
                }
            });
            hilo1.start();
        }

    /**
     * Reports only whether an active network exists and is connected. It does not test whether the
     * server is reachable.
     */
    private boolean isNetDisponible() {

        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo actNetInfo = connectivityManager.getActiveNetworkInfo();
        return (actNetInfo != null && actNetInfo.isConnected());

    }

    /**
     * Starts the barcode scanner through the ZXing integration. The result returns to
     * onActivityResult, where fromOpen must be 0.
     */
    public void scan_qr(){
       IntentIntegrator scanInt = new IntentIntegrator(this);
       scanInt.initiateScan();
    }
    /**
     * coQR is the last scanned text. fromOpen routes the next activity result (0 for the scanner,
     * 1 for the image picker). lasUrl is the last image path or URI.
     */
    String coQR="";
    int fromOpen=0;
    String lasUrl="";
    /**
     * fromOpen decides how every result is read, whatever the request code. parseActivityResult
     * returns null for results that are not the scanner's, and those go to super.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(fromOpen==0){
            IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);

            if(result!=null){
                if(result.getContents() == null){
                    Toast.makeText(this,"Usted Ha Cancelado el Scanner",Toast.LENGTH_LONG).show();
                }else{
                    coQR = result.getContents();
                    Toast.makeText(this,"Abriendo Informacion del cliente:",Toast.LENGTH_LONG).show();
                    // JSONObject.quote turns the scanned text into a JavaScript string literal
                    // before get_codigoQr is called.
                    web.evaluateJavascript("get_codigoQr("+JSONObject.quote(coQR)+")", null);


                }
            }else{
                super.onActivityResult(requestCode, resultCode, data);
            }
        }
        if(fromOpen==1){
            // The flag is reset first, so whatever happens with this pick, the next result is
            // treated as a scan again.
            fromOpen=0;
            super.onActivityResult(requestCode, resultCode, data);

            if (resultCode == RESULT_OK && requestCode == SELECT_PICTURE) {

                Uri imageUri = data.getData();
                String imageUrl = imageUri.toString();

                if (null != imageUri) {
                    try {
                        // The assignment inside the condition stores the picked URI in lasUrl
                        // before it is tested.
                        if ((lasUrl = imageUrl).equals("") == false) {

                            String base64img = "";
                            Uri falseUrl = Uri.parse(lasUrl);
                            String imageName = getImageName(MainActivity.this,imageUri);

                            Toast.makeText(MainActivity.this,"Existe:"+imageName+": "+absolute_path_selected,Toast.LENGTH_LONG).show();


                            // imageUriToBase64 also sets imagePerf_1 to the picked image, which is
                            // what a later saveImage writes to disk.
                            base64img = imageUriToBase64(MainActivity.this, falseUrl);
                            pageData="<input type=\"hidden\" value=\""+lasUrl+"\" id=\"fotoUrl\"/><img src=\"data:image/jpeg;base64,"+base64img+"\" style=\"width:99%;height:auto;\"/>";
                            web.loadUrl("javascript:perfImg(`" + pageData + "`" + ",`" + lasUrl + "`)");
                        } else {
                            Toast.makeText(MainActivity.this, "Empty URL"+lasUrl, Toast.LENGTH_LONG).show();
                        }

                    } catch (Exception err) {
                        web.loadUrl("javascript:err_show(`" + err.toString() + "`)");
                        Toast.makeText(MainActivity.this, "Err:" + err.toString(), Toast.LENGTH_LONG).show();
                    }
                }
            }
        }

    }
    String absolute_path_selected="";
    /**
     * Requires external storage to be mounted, but writes <fileName>.png into Folder_pics_path in
     * app-private storage. Returns false on that check or on an IOException; a null bitmap throws
     * to the caller.
     */
    public boolean saveBitmapToDownloads(Context context, Bitmap bitmap, String fileName) {
        String state = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(state)) {
            Toast.makeText(this,"Debe tener una memoria SD insertada para guardar fotos"+lasUrl,Toast.LENGTH_LONG).show();
            return false;
        }

        File imageFile  = new File(Folder_pics_path.getAbsolutePath(), fileName+".png");
        FileOutputStream outputStream = null;
        try {
            outputStream = new FileOutputStream(imageFile);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
            outputStream.flush();
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return true;
    }
    /**
     * For content URIs, reads DISPLAY_NAME from the first row. For file URIs, takes the last path
     * segment. Any other scheme, or no row, returns null.
     */
    public String getImageName(Context context, Uri imageUri) {
        String imageName = null;
        if (imageUri.getScheme().equals("content")) {
            ContentResolver contentResolver = context.getContentResolver();
            Cursor cursor = contentResolver.query(imageUri, null, null, null, null);
            try {
                if (cursor != null && cursor.moveToFirst()) {
                    int nameIndex = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DISPLAY_NAME);
                    imageName = cursor.getString(nameIndex);
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        } else if (imageUri.getScheme().equals("file")) {
            File imageFile = new File(imageUri.getPath());
            imageName = imageFile.getName();
        }
        return imageName;
    }



    /**
     * Wraps the URI's path in a File, which names a real file only for file: URIs.
     */
    public File uriToFile(Context context, Uri uri) {
        String filePath = uri.getPath();
        File file = new File(filePath);
        return file;
    }

    /**
     * Same scaling rules as imageUriToBase64_local. imagePerf_1 receives the full-size decoded
     * bitmap before scaling. Only FileNotFoundException is caught here; a stream that fails to
     * decode throws to onActivityResult's catch.
     */
    public String imageUriToBase64(Context context, Uri imageUri) {
        InputStream inputStream = null;
        String base64String = null;

        try {
            ContentResolver contentResolver = context.getContentResolver();
            inputStream = contentResolver.openInputStream(imageUri);
            Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
            imagePerf_1=bitmap;
            int wi=bitmap.getWidth();
            int heig=bitmap.getHeight();
            if(wi>2000|| heig>2000 ){ //esto es para reducir tamaño
                wi=40*bitmap.getWidth()/100;
                heig=40*bitmap.getHeight()/100;
            }
            if(heig>1200){ //esto es para reducir tamaño

                heig=70*heig/100;
            }
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            bitmap=Bitmap.createScaledBitmap(bitmap,wi,heig,false);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, byteArrayOutputStream);
            byte[] byteArray = byteArrayOutputStream.toByteArray();
            base64String = Base64.encodeToString(byteArray, Base64.DEFAULT);

        } catch (FileNotFoundException e) {
            Toast.makeText(this,"Error",Toast.LENGTH_LONG).show();
            e.printStackTrace();
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    Toast.makeText(this,"Error",Toast.LENGTH_LONG).show();
                    e.printStackTrace();
                }
            }
        }
        return base64String;
    }

    /**
     * Uses mkdirs, so missing parent folders are created too. Returns null when creation fails.
     */
    public static File createDirectoryInInternalStorage(Context context, String directoryName) {
        File internalStorageDir = context.getFilesDir();
        File directory = new File(internalStorageDir, directoryName);

        if (!directory.exists()) {
            boolean success = directory.mkdirs();
            if (success) {
                return directory;
            } else {
                return null;
            }
        } else {
            return directory;
        }
    }

    /**
     * Copies in 1 KB chunks until read returns -1. It neither flushes nor closes either stream, so
     * the caller owns both.
     */
    public static void copyStream(InputStream input, OutputStream output) throws IOException {
        byte[] buffer = new byte[1024];
        int bytesRead;
        while ((bytesRead = input.read(buffer)) != -1) {
            output.write(buffer, 0, bytesRead);
        }
    }
    /**
     * Registers mylisten for GPS updates with no minimum time or distance, once per call. lat and
     * lon are read from the listener right after registering, so the page gets coordinates only
     * once an update has already filled lat; otherwise a "getting location" toast is shown.
     */
    public void for_gps(){

        try{

            LocationManager locationManager;
            locationManager=(LocationManager)getSystemService(Context.LOCATION_SERVICE);
            if( ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                return;
            }
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,
                    0,
                    0,  mylisten);
            if( ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                return;
            }
            lat=mylisten.lat;
            lon=mylisten.lon;
            if(lat.equals("")==true){
                 Toast.makeText(getApplicationContext(),"Obteniendo su ubicacion",Toast.LENGTH_SHORT).show();
             }
             else{
                web.loadUrl("javascript:get_cord('"+lat+"','"+lon+"')");
          }

        }catch(Exception ex){
            Toast.makeText(getApplicationContext(),"Error:"+ex.toString(),Toast.LENGTH_SHORT).show();
        }
    }
    /**
     * On each finished page load, shows the page title in a toast and sets it as the activity
     * title.
     */
    class Browser_home extends WebViewClient {

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            //Obtiene el titulo de la pagina actual
            String pageTitle = view.getTitle();
            Toast.makeText(getBaseContext(), "finished: " + pageTitle, Toast.LENGTH_SHORT).show();
            setTitle(view.getTitle());
            super.onPageFinished(view, url);
        }
    }

    /**
     * Shows web content fullscreen by adding the WebView's custom view over the whole window. The
     * UI visibility flags and orientation are saved on show and restored on hide.
     */
    class MyChromeCliente extends WebChromeClient {
        @Override
        public Bitmap getDefaultVideoPoster() {

            // Returns no poster unless a custom view is showing; then decodes a drawable by its
            // numeric resource id.
            if (mCustomView == null)
            {
                return null;
            }
            return BitmapFactory.decodeResource(getApplicationContext().getResources(), 2130837573);
        }

        @Override
        public void onHideCustomView()
        {
            ((FrameLayout)getWindow().getDecorView()).removeView(this.mCustomView);
            this.mCustomView = null;
            getWindow().getDecorView().setSystemUiVisibility(this.mOriginalSystemUiVisibility);
            setRequestedOrientation(this.mOriginalOrientation);
            // Tells the WebView the custom view is gone. Clearing the callback lets the next
            // onShowCustomView start fresh.
            this.mCustomViewCallback.onCustomViewHidden();
            this.mCustomViewCallback = null;
        }

        @Override
        public void onShowCustomView(View view, CustomViewCallback callback)
        {
            // A show request while a view is already up only hides the current view, and the new
            // view is not displayed.
            if (this.mCustomView != null)
            {
                onHideCustomView();
                return;
            }
            this.mCustomView = view;
            this.mOriginalSystemUiVisibility = getWindow().getDecorView().getSystemUiVisibility();
            this.mOriginalOrientation = getRequestedOrientation();
            this.mCustomViewCallback = callback;
            ((FrameLayout)getWindow().getDecorView()).addView(this.mCustomView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE);
        }

        /**
         * State held between onShowCustomView and onHideCustomView, so the hide step can remove
         * the view and restore the window as it was.
         */
        private View mCustomView;
        private WebChromeClient.CustomViewCallback mCustomViewCallback;
        protected FrameLayout mFullscreenContainer;
        private int mOriginalOrientation;
        private int mOriginalSystemUiVisibility;
    }

}
