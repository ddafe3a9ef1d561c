/*
 * Starts the app with no server address and checks four things: the start page comes from the
 * app's assets, the WebView exposes a JavaScript interface named Android, every local table the
 * other tests use exists, and the timer counter has advanced.
 */
package com.VelteRia.myapplication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void startCreatesTablesShowsPageRegistersAndroidAndTimer() throws Exception {
        Host host = new Host();
        List<String> out = host.start(null);

        assertTrue(out.contains("page: file:///android_asset/set/Inicio.html"));
        assertNotNull(shadowOf(host.app().web).getJavascriptInterface("Android"));
        Set<String> tables = new HashSet<>();
        // sqlite_master lists every table in the SQLite database; the cursor is read to the end
        // and closed before the names are checked.
        Cursor c = host.app().con.Consultar_all("select name from sqlite_master where type='table'");
        while (c.moveToNext()) tables.add(c.getString(0));
        c.close();
        for (String t : new String[]{"Clientes", "Pagos", "Moras", "Prestamos", "Usuarios", "Empresa",
                "Gastos", "Cuadres", "Productos", "Eliminados", "Rutas"}) {
            assertTrue(t, tables.contains(t));
        }
        host.send("wait 6");
        assertEquals(2, host.app().seg);
    }
}
