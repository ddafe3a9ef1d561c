/*
 * Drives the app through a Host in two ways: it sends page commands and checks the toast and
 * JavaScript lines each command returns, and it reads the rows left in the local database. A
 * server process built from stubs/ServidorStub.java runs on a free loopback port for the whole
 * class. startStub launches that process once before any test and stopStub ends it after all of
 * them, so every test shares one server and one data folder. Accounts made by one test stay there
 * for the next, so each test that registers picks a user name of its own.
 */
package com.VelteRia.myapplication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

/** Each server job through the app, against the server stand-in stubs/ServidorStub.java on this machine. */
@RunWith(RobolectricTestRunner.class)
public class ServerTest {
    static Process stub;
    /**
     * Temporary folder handed to the server as its data folder; tests read the JSON and report
     * files the server writes there and put estado files into it.
     */
    static Path data;
    /**
     * Base address ending in /PrestamosFacil/, the prefix under which the server registers
     * Consultas.php and NotificarCobros.php.
     */
    static String url;
    /**
     * JUnit makes a new instance for each test method, so each test gets a fresh Host, which it
     * starts before sending anything.
     */
    Host host = new Host();

    @BeforeClass
    public static void startStub() throws Exception {
        int port;
        // Binding port 0 lets the OS pick a free port; the socket closes at the end of the try
        // block, leaving the number for the server to bind.
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        data = Files.createTempDirectory("stub-data");
        url = "http://127.0.0.1:" + port + "/PrestamosFacil/";
        // Runs the source file in single-file mode with the same JDK that runs the tests; port and
        // data folder are the two arguments main reads. The relative path resolves against the
        // working directory of the test run, and inheritIO sends the server's console lines to the
        // test log.
        stub = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "stubs/ServidorStub.java", String.valueOf(port), data.toString()).inheritIO().start();
        // Compiling and starting the server takes a moment, so this polls for up to 60 seconds: a
        // connection that succeeds returns, and each failure sleeps 100 ms before the next try.
        // Past the deadline the last connection error is rethrown and the whole class fails.
        for (long end = System.currentTimeMillis() + 60_000; ; Thread.sleep(100)) {
            try (Socket s = new Socket("127.0.0.1", port)) {
                return;
            } catch (Exception e) {
                if (System.currentTimeMillis() > end) throw e;
            }
        }
    }

    @AfterClass
    public static void stopStub() {
        // Ends the server JVM after the last test so it does not outlive the run.
        stub.destroy();
    }

    /** A registered account whose session values the page has handed on (HayNet). */
    private void account(String user) throws Exception {
        host.start(url);
        // The ]-separated fields follow the order nombre]telefono]empresa]usuario]clave that the
        // server's registrar splits, so the account's key is k-USER.
        host.send("NuevoLive&Ana Paz]809-555-0101]Prestamos Paz]" + user + "]k-" + user);
        // Hands on the same user, business name and key k-USER the server stored, so later uploads
        // and key-based deletes find this account.
        host.send("HayNet&Ana Paz&x&" + user + "&2026-12-17&Prestamos Paz&k-" + user + "&BlueTooth Printer&k-" + user);
    }

    private String rows(String q) {
        // Returns the matching rows as text in the form the asserts compare, such as [{
        // "Codigo":"c1","Nombre":"Luis" }], or [] when no row matches.
        return host.app().con.Consultar(q, "2");
    }

    /**
     * Matches by prefix where the rest of a line varies, such as an exception message or an
     * uploaded payload.
     */
    private static boolean has(List<String> out, String start) {
        return out.stream().anyMatch(l -> l.startsWith(start));
    }

    @Test
    public void registerThenSignIn() throws Exception {
        host.start(url);
        // After a successful registration the page goes back to sign-in (salir) and the toast
        // shows the server's own reply after "Server dice: ".
        List<String> out = host.send("NuevoLive&Ana Paz]809-555-0101]Prestamos Paz]ana]k1");
        assertTrue(out.toString(), out.contains("js: salir();") && out.contains("toast: Server dice: Cuenta ana registrado exitosamente"));
        // The same user name is refused whatever the other fields hold; the server only checks
        // whether that user's cuenta.txt exists.
        assertTrue(host.send("NuevoLive&Otra]1]Otra]ana]k2").contains("toast: Server dice: El usuario ana ya existe"));

        // With a wrong key the server answers No, which the app shows as a failed sign-in.
        assertTrue(host.send("ValidaruserLive&ana&mala").contains("toast: Usuario incorrecto o no existe"));
        // The rejected key must not be left in the app's path field, and nothing may reach the
        // local Empresa table.
        assertFalse(host.app().path.contains("mala"));
        assertEquals("[]", rows("select * from Empresa"));

        // A good sign-in replaces the MainActivity, so the earlier instance is kept to compare
        // against.
        MainActivity before = host.app();
        out = host.send("ValidaruserLive&ana&k1");
        assertTrue(out.toString(), out.contains("js: SetUserLogin(`ana`,`k1`)"));
        // The server builds the address in its reply from the request's Host header, which here
        // gives back exactly url.
        assertNotSame(before, host.app());
        assertEquals(url, host.app().urlServidor);
        // The stored row keeps the business name, user and key from the registration.
        assertTrue(rows("select Nombre,UserU,ClaveU from Empresa"), rows("select Nombre,UserU,ClaveU from Empresa")
                .equals("[{ \"Nombre\":\"Prestamos Paz\",\"UserU\":\"ana\",\"ClaveU\":\"k1\" }]"));
    }

    @Test
    public void validarUsuarioAndSetNewServWriteTheEmpresaRow() throws Exception {
        // Starts with no server address; the address arrives inside the validar_usuario fields.
        host.start(null);
        // The single value No is taken as a failed sign-in, the same answer the server gives for a
        // wrong key.
        assertTrue(host.send("Android.validar_usuario No").contains("toast: Usuario incorrecto o no existe"));
        // The fields are in the order of the server's sign-in reply:
        // nombre]telefono]server]empresa]usuario]clave]fecha. The third one becomes
        // Empresa.Codigo, as the next assert shows.
        host.send("Android.validar_usuario Luis]809]" + url + "]Emp Luis]luis]k9]2026-01-02");
        assertEquals("[{ \"Codigo\":\"" + url + "\",\"UserU\":\"luis\",\"Fecha\":\"2026-01-02\" }]",
                rows("select Codigo,UserU,Fecha from Empresa"));

        // The new address points at port 1, where nothing is expected to listen; the app only
        // stores it here.
        assertTrue(host.send("Android.SetNewServ http://127.0.0.1:1/otro/").contains("toast: Server modificado a http://127.0.0.1:1/otro/"));
        assertEquals("[{ \"Codigo\":\"http://127.0.0.1:1/otro/\",\"CodigoU\":\"00001\" }]", rows("select Codigo,CodigoU from Empresa"));
    }

    @Test
    public void testServerAndAServerThatIsDown() throws Exception {
        host.start(url);
        // Registers eva under the business name Emp, the name through which the server's
        // connection test finds her kept copy.
        host.send("NuevoLive&x]x]Emp]eva]k");
        assertTrue(host.send("TestServer").contains("toast: CONEXION EXITOSA"));
        host.send("HayNet&Eva&x&eva&2026-12-17&Emp&k&p&k");
        host.send("InsertarG&Codigo,Nombre&c1]Luis&Clientes");
        // The server counts the rows it keeps per table after merging by Codigo, so the single
        // local client gives Clientes 1 and every other table 0.
        assertTrue(host.send("SubirInsert").contains(
                "js: showResP(`Copia guardada: Pagos 0 Prestamos 0 Clientes 1 Empresa 0 Moras 0 Gastos 0 Cuadres 0 Eliminados 0`)"));
        // Empties Clientes locally so the sync below must bring c1 back from the server.
        host.send("EliminarG&Clientes&Id>0");
        // the timer's heartbeat tick sets from and path while the testCon request is in flight
        shadowOf(host.app().web).getWebViewClient().shouldOverrideUrlLoading(host.app().web, "app&Block&testCon");
        host.app().from = 11;
        host.app().path = "Consultas.php?q=8&user=eva";
        // settle lets the pending request finish, and drain collects the lines produced since. The
        // last line must be the sync-finished message, showing the testCon reply was still
        // imported after from and path changed.
        host.settle();
        List<String> out = host.drain();
        assertEquals(out.toString(), "js: repprgresSyn(`Finalizado, synconizacion completada ✔`)", out.get(out.size() - 1));
        // c1 is back because the server answers the connection test with the kept copy of the
        // account whose business is Emp.
        assertEquals("[{ \"Codigo\":\"c1\",\"Nombre\":\"Luis\" }]", rows("select Codigo,Nombre from Clientes"));

        // Points the app at a loopback port where the asserts expect the connection to be refused.
        host.app().urlServidor = "http://127.0.0.1:1/PrestamosFacil/";
        assertTrue(host.send("TestServer").contains("toast: Error, No Hay conexion con servidor"));
        // Subir_datos shows the raw exception text, so only its start is checked.
        assertTrue(has(host.send("Subir_datos&Emp&eva"), "js: showResP(`java.net.ConnectException"));
    }

    @Test
    public void uploadThenDownloadIntoAnEmptiedApp() throws Exception {
        account("rosa");
        // One row for each table, linked c1 to p1 through Id_cliente and p1 to g1 and m1 through
        // Id_prestamo; the client is on route Lunes.
        host.send("InsertarG&Codigo,Nombre,Ruta,Cedula&c1]Luis]Lunes]001&Clientes");
        host.send("InsertarG&Codigo,Id_cliente,Monto,Total,Estado,Local&p1]c1]100]120]Activo]1&Prestamos");
        host.send("InsertarG&Codigo,Id_prestamo,Monto,Fecha,Local,Id_usuario,CuotaNo,Restante&g1]p1]30]2026-12-17]1]cobro1]3]270&Pagos");
        host.send("InsertarG&Codigo,Id_prestamo,Monto,Cobrada,Local&m1]p1]5]No]1&Moras");
        assertTrue(host.send("Subir_datos&Prestamos Paz&rosa").contains(
                "js: showResP(`Copia guardada: Pagos 1 Prestamos 1 Clientes 1 Empresa 0 Moras 1 Gastos 0 Cuadres 0 Eliminados 0`)"));

        // The page is given the q=4 path built from user rosa, the nombre Ana Paz handed on by
        // HayNet, and route Lunes.
        assertTrue(host.send("DescargaApi").contains("js: testCopialocal('Consultas.php?q=4&usuario=rosa&nombre=Ana Paz&ruta=Lunes')"));
        // Empties the four tables locally so that only the download can fill them again.
        for (String t : new String[]{"Clientes", "Prestamos", "Pagos", "Moras"}) host.send("EliminarG&" + t + "&Id>0");
        // The asserts check that fields such as Cedula, Total, CuotaNo and Restante survive the
        // round trip through the server's column lists c_Cedulas, p_Totales, co_CuotaNo and
        // co_Restante.
        host.send("DescargarCopia&x&x&x&Lunes");
        assertEquals("[{ \"Codigo\":\"c1\",\"Nombre\":\"Luis\",\"Cedula\":\"001\" }]", rows("select Codigo,Nombre,Cedula from Clientes"));
        assertEquals("[{ \"Codigo\":\"p1\",\"Id_cliente\":\"c1\",\"Total\":\"120\" }]", rows("select Codigo,Id_cliente,Total from Prestamos"));
        assertEquals("[{ \"Codigo\":\"g1\",\"Monto\":\"30\",\"Id_usuario\":\"cobro1\",\"CuotaNo\":\"3\",\"Restante\":\"270\" }]",
                rows("select Codigo,Monto,Id_usuario,CuotaNo,Restante from Pagos"));
        assertEquals("[{ \"Codigo\":\"m1\",\"Monto\":\"5\" }]", rows("select Codigo,Monto from Moras"));
    }

    @Test
    public void jsImportarCopiaReplacesTheLocalData() throws Exception {
        // No server address is needed because the copy comes as JSON in the call itself.
        host.start(null);
        // This row must be gone afterwards, since the import replaces the local data instead of
        // merging with it.
        host.send("InsertarG&Codigo,Nombre&viejo]Viejo&Clientes");
        // Uses the key names the server's copia writes. The loan, payment and late-fee sections
        // are cut down to their code arrays, left empty, so only the client is imported.
        List<String> out = host.send("Android.jsImportarCopia {\"c_Codigos\":[\"c7\"],\"c_Nombre\":[\"Marta\"],\"c_Cedulas\":[\"7\"],"
                + "\"c_Rutas\":[\"Lunes\"],\"c_Celulares\":[\"\"],\"p_Direcciones\":[\"\"],\"c_Fechas\":[\"\"],\"c_Lats\":[\"\"],"
                + "\"c_Lon\":[\"\"],\"Notas\":[\"\"],\"p_Codigos\":[],\"co_Codigos\":[],\"m_Codigos\":[]}");
        assertTrue(out.contains("js: repprgresSyn(`Finalizado, synconizacion completada ✔`)"));
        assertEquals("[{ \"Codigo\":\"c7\",\"Nombre\":\"Marta\" }]", rows("select Codigo,Nombre from Clientes"));
    }

    @Test
    public void importarRutaBringsOnlyThatRoute() throws Exception {
        account("teo");
        // Two routes, each with one client and one loan tied to it through Id_cliente.
        host.send("InsertarG&Codigo,Nombre,Ruta&c1]Luis]Lunes&Clientes");
        host.send("InsertarG&Codigo,Nombre,Ruta&c2]Beto]Martes&Clientes");
        host.send("InsertarG&Codigo,Id_cliente,Monto&p1]c1]100&Prestamos");
        host.send("InsertarG&Codigo,Id_cliente,Monto&p2]c2]200&Prestamos");
        // Puts both routes into teo's account on the server before the local tables are emptied.
        host.send("Subir_datos2&Prestamos Paz&teo");
        for (String t : new String[]{"Clientes", "Prestamos"}) host.send("EliminarG&" + t + "&Id>0");

        // Only Martes data may come back. This matches the server's route filter, which keeps that
        // route's clients and then only the loans whose Id_cliente is among them, so c1 and p1
        // stay out.
        host.send("ImportarRuta&Martes&Ana&teo");
        assertEquals("[{ \"Codigo\":\"c2\",\"Ruta\":\"Martes\" }]", rows("select Codigo,Ruta from Clientes"));
        assertEquals("[{ \"Codigo\":\"p2\" }]", rows("select Codigo from Prestamos"));
    }

    @Test
    public void autoUpdateSyncsATableAndEliminarLiveRemovesTheRow() throws Exception {
        account("lia");
        host.send("InsertarG&Codigo,Nombre&c1]Luis&Clientes");
        host.send("Subir_datos2&Prestamos Paz&lia");
        // Turns Auto_update on for this server address, with CodigoU set to the account key k-lia
        // that is sent later as codigoU.
        host.send("InsertarG&Codigo,Auto_update,CodigoU&" + url + "]Si]k-lia&Empresa");
        // The server's registrar gives this same reply whether the account is new or being
        // updated; an update keeps the account's first date.
        assertTrue(host.send("UpdateLive&Ana Paz]809]Prestamos Paz]lia]k-lia").contains("toast: Server dice: Cuenta lia registrado exitosamente"));
        assertTrue(host.send("wait 36").contains("toast: DE NUEVO ENLINEA"));

        host.send("InsertarG&Codigo,Nombre&c2]Beto&Clientes");
        // A client added after the first sync goes up as a single-table upload for Clientes,
        // carrying the account key and the device id. Only the end of that line is fixed, since
        // the payload before it varies.
        List<String> out = host.send("wait 24");
        assertTrue(out.toString(), has(out, "js: GetdataCopiaseg(`") && has(out, "toast: Cyncronizando Clientes")
                && out.stream().anyMatch(l -> l.endsWith("`,`Consultas.php?q=9&username=lia&tipo=Clientes&codigoU=k-lia&deviceId=" + host.app().android_id + "`)")));

        // The server deletes c1 from every account whose stored key equals codigou, which here is
        // only lia's, and reports how many rows went.
        assertTrue(host.send("EliminarLive&Clientes&c1").contains("toast: Eliminado de Clientes: 1"));
        // Reads the server's kept file directly to confirm the row is gone there.
        assertFalse(new String(Files.readAllBytes(data.resolve("cuentas/lia/Clientes.json"))).contains("\"c1\""));
        // Counts are what the server keeps after merging by Codigo: Clientes 2 means c1 was sent
        // up again alongside c2, and Empresa 1 appears here, unlike in the other tests, after the
        // Empresa row inserted above.
        assertTrue(host.send("wait 90").contains(
                "js: showResP(`Copia guardada: Pagos 0 Prestamos 0 Clientes 2 Empresa 1 Moras 0 Gastos 0 Cuadres 0 Eliminados 0`)"));
    }

    @Test
    public void heartbeatFollowsTheStateTheOperatorSetsAndSetNormal() throws Exception {
        account("noe");
        host.send("InsertarG&Codigo,Nombre&c1]Luis&Clientes");
        // With no estado file the server answers the heartbeat with Normal]]]No]No, which the page
        // shows as showBlok(0).
        assertTrue(host.send("wait 33").contains("js: showBlok(0)"));

        Files.createDirectories(data.resolve("estado"));
        // The operator's line for noe; its second and third fields reach the page as the title and
        // message of show_fromServer.
        Files.writeString(data.resolve("estado/noe.txt"), "No]Cuenta bloqueada]Pague su cuota]No]No");
        assertTrue(host.send("wait 33").contains("js: show_fromServer(`Cuenta bloqueada`,`Pague su cuota`)"));

        // A Shell line has the app run an update that sets Nombre to Beto in Clientes where
        // Codigo='c1', as the next assert confirms.
        Files.writeString(data.resolve("estado/noe.txt"), "Shell]Update]Nombre]Beto]Clientes]Codigo='c1'");
        assertTrue(host.send("wait 33").contains("toast: Shell done.:"));
        assertEquals("[{ \"Nombre\":\"Beto\" }]", rows("select Nombre from Clientes"));

        // The server deletes the estado file and answers with modo Normal, so the next heartbeat
        // is back to showBlok(0).
        assertTrue(host.send("SetNormal&noe").contains("toast: Server dice Usuario noe en modo Normal"));
        assertTrue(host.send("wait 33").contains("js: showBlok(0)"));
    }

    @Test
    public void adminCommandsReachTheServerAndActivationIsRefused() throws Exception {
        account("gil");
        // The server finds the account by the key k-gil and appends the collector to that
        // account's usuarios.txt.
        assertTrue(host.send("NuevoUser&cobro1&Cobrador Uno&Prestamos Paz&Pixel&Google").contains("toast: Listo: Cobrador cobro1 agregado a gil"));
        // Appends Lunes to gil's rutas_detenidas.txt.
        assertTrue(host.send("DetenerRuta&Lunes").contains("toast: Ruta Lunes detenida"));
        // The server has no case for q=33, so its default reply names the query and the user.
        assertTrue(host.send("WebGo&33").contains("toast: Consulta q=33 no disponible en este servidor (usuario gil)"));
        // The server refuses activation, so the app must show the refusal and never call
        // activarLocal.
        List<String> out = host.send("ActivarSitema");
        assertTrue(out.toString(), out.contains("toast: Activacion no autorizada o formato no compatible"));
        assertFalse(has(out, "js: activarLocal"));
    }

    @Test
    public void aNewPaymentIsReported() throws Exception {
        account("ivo");
        host.send("InsertarG&Codigo,Auto_update&" + url + "]Si&Empresa");
        // After the restart the session values are handed on again, as account did before.
        host.send("restart");
        host.send("HayNet&Ana Paz&x&ivo&2026-12-17&Prestamos Paz&k-ivo&BlueTooth Printer&k-ivo");
        host.send("InsertarG&Codigo,Id_prestamo,Monto,Fecha&g1]p1]30]2026-12-17&Pagos&x&Luis");
        // NotificarCobros.php answers Notificado, which the toast shows after "Notificado:".
        assertTrue(host.send("wait 15").contains("toast: Notificado:Notificado"));
        // The server appends each report as Nombre|datos to reportes.txt, so this one holds ivo|.
        assertTrue(new String(Files.readAllBytes(data.resolve("reportes.txt"))).contains("ivo|"));
    }
}
