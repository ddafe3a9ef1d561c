/*
 * Checks the app's generic database commands through Host: InsertarG, ConsultasG, UpdateG,
 * EliminarG and clearApp, on the Clientes and Prestamos tables. Column lists are separated by ',',
 * values by ']', and the replies are read from the js: lines the page would receive.
 */
package com.VelteRia.myapplication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RecordsTest {
    Host host = new Host();

    @Before
    public void start() throws Exception {
        host.start(null);
    }

    @Test
    public void insertQueryUpdateDelete() throws Exception {
        // A successful insert also sets sync and records the table in tipoTab.
        assertTrue(host.send("InsertarG&Nombre,Codigo,Ruta&Ana Paz]c1]Lunes&Clientes").contains("js: showinfo(\"ok\")"));
        assertTrue(host.app().sync);
        assertEquals("Clientes", host.app().tipoTab);
        // ConsultasG's last argument picks the reply form: 3 gives a backtick template with spaces
        // around each row, while 21 gives a quoted string with escaped quotes and a trailing
        // semicolon.
        assertTrue(host.send("ConsultasG&select Nombre from Clientes where Codigo='c1'&3")
                .contains("js: json_creator(`{ \"tabla\" : [{ \"Nombre\":\"Ana Paz\" } ]}`,3)"));
        assertTrue(host.send("ConsultasG&select Nombre from Clientes where Codigo='c1'&21")
                .contains("js: json_creator(\"{ \\\"tabla\\\" : [{\\\"Nombre\\\":\\\"Ana Paz\\\"}] }\",21);"));
        // A value with an apostrophe must go in and come back unchanged.
        host.send("InsertarG&Nombre,Codigo&Juan D'Oleo]c2&Clientes");
        assertTrue(host.send("ConsultasG&select Nombre from Clientes where Codigo='c2'&21")
                .contains("js: json_creator(\"{ \\\"tabla\\\" : [{\\\"Nombre\\\":\\\"Juan D'Oleo\\\"}] }\",21);"));
        host.send("EliminarG&Clientes&Codigo='c2'");

        assertTrue(host.send("UpdateG&Nombre&Eva&Clientes&Codigo='c1'").contains("js: showinfo(\"ok\")"));
        // "Eva]" has an empty second value, so Ruta becomes "", as the next query shows.
        assertTrue(host.send("UpdateG&Nombre,Ruta&Eva]&Clientes&Codigo='c1'").contains("js: showinfo(\"ok\")"));
        assertTrue(host.send("ConsultasG&select Nombre,Ruta from Clientes&3")
                .contains("js: json_creator(`{ \"tabla\" : [{ \"Nombre\":\"Eva\",\"Ruta\":\"\" } ]}`,3)"));

        assertTrue(host.send("EliminarG&Clientes&Codigo='c1'").contains("js: showinfo(\"ok\")"));
        // An empty result still gives a tabla array, printed as "[ ]".
        assertTrue(host.send("ConsultasG&select Nombre from Clientes&3")
                .contains("js: json_creator(`{ \"tabla\" : [ ]}`,3)"));
    }

    @Test
    public void insertOfAnUnknownColumnReportsTheError() throws Exception {
        // Sueldo is not a Clientes column, so the insert reports an error that names the table.
        List<String> out = host.send("InsertarG&Nombre,Sueldo&Ana]10&Clientes");
        assertTrue(out.toString(), out.contains("js: showinfo(\"Error a insert:Clientes\")"));
        out = host.send("ConsultasG&select Nada from Clientes&3");
        // A failed query puts its erroconsulta report as the first output line.
        assertTrue(out.toString(), out.get(0).startsWith("js: showinfo(`erroconsulta:"));
    }

    @Test
    public void clearAppListsOnlyPaidLoans() throws Exception {
        host.send("InsertarG&Codigo,Nombre&c1]Ana&Clientes");
        host.send("InsertarG&Codigo,Nombre&c2]Beto&Clientes");
        host.send("InsertarG&Codigo,Id_cliente,Monto,Total,Estado&p1]c1]100]120]Pagado&Prestamos");
        host.send("InsertarG&Codigo,Id_cliente,Monto,Total,Estado&p2]c2]200]240]Activo&Prestamos");
        // clearApp lists only loans whose Estado is Pagado, each with its client's name, in reply
        // form 55.
        List<String> out = host.send("clearApp");
        assertTrue(out.toString(), out.contains("js: json_creator(`{ \"tabla\" : [{ \"Id\":\"1\",\"Codigo\":\"p1\","
                + "\"Total\":\"120\",\"Monto\":\"100\",\"Nombre\":\"Ana\" } ]}`,55)"));
    }
}
