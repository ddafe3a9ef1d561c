/*
 * Stand-in for the app's own server (Consultas.php and NotificarCobros.php under /PrestamosFacil/),
 * which can't be had here. A small working replacement on the JDK alone: every reply is computed
 * from what it is sent and what it keeps in its data folder, which survives restarts.
 * Sign-in, account and device-control answers are plain stand-ins; activation (q=59) always
 * refuses, as a licence server stand-in must. The connection test (q=1, the app's testCon) answers
 * the kept copy, as q=4 does, of the account whose business name (empresa in cuenta.txt) is the
 * posted empresa field, or a short text naming that business when no account has it.
 *
 * Start: java stubs/ServidorStub.java PORT DATA_FOLDER
 *
 * Data folder: cuentas/USER/cuenta.txt (nombre]telefono]empresa]usuario]clave]fecha),
 * cuentas/USER/TABLE.json (the kept rows), cuentas/USER/usuarios.txt, cuentas/USER/rutas_detenidas.txt,
 * estado/USER.txt (the one line q=8 answers, put there by the operator; Normal without it),
 * reportes.txt (the new-payment reports).
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Serves two HTTP paths through one static synchronized handler, responder, so only one request at
 * a time reads and rewrites the data files. The handler decodes the query and the form body with
 * form, sends the query-reports path to notificar, which appends a line to reportes.txt, and sends
 * the other to consulta, which picks a reply by q; the reply, or an error text when handling
 * throws, goes back with status 200 as plain UTF-8. Each account is a folder named by archivo. Its
 * tables are kept as JSON arrays of flat string objects: filas reads them with a regex, and
 * escribir writes them back. guardar splits the posted datos on "|" in TABLAS order and merges
 * each row, replacing any kept row with the same Codigo, or Id when the row has no Codigo. copia
 * turns the client, loan, payment and late-fee tables into column arrays, and can narrow them to
 * one route by following client codes to loans and then loan codes to payments and late fees.
 */
public class ServidorStub {
    /* The order of the tables in the app's Alldata (Subir_datos, Subir_datos_Espcificos). */
    static final String[] TABLAS = {"Pagos", "Prestamos", "Clientes", "Empresa", "Moras", "Gastos", "Cuadres", "Eliminados"};
    static Path data;

    public static void main(String[] args) throws IOException {
        data = Paths.get(args.length > 1 ? args[1] : "stubs-data");
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/PrestamosFacil/Consultas.php", ex -> responder(ex, false));
        server.createContext("/PrestamosFacil/NotificarCobros.php", ex -> responder(ex, true));
        server.start();
        System.out.println("ServidorStub en http://127.0.0.1:" + args[0] + "/PrestamosFacil/ datos en " + data.toAbsolutePath());
    }

    static synchronized void responder(HttpExchange ex, boolean notificar) throws IOException {
        String respuesta;
        try {
            Map<String, String> p = form(ex.getRequestURI().getRawQuery());
            // The body is what Conexiones posts: datos (the app's Alldata; for q=58 the registration,
            // for q=60 the password) and empresa.
            Map<String, String> cuerpo = form(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            String datos = cuerpo.getOrDefault("datos", "");
            String base = "http://" + ex.getRequestHeaders().getFirst("Host") + "/PrestamosFacil/";
            respuesta = notificar ? notificar(p, datos) : consulta(p, datos, cuerpo.getOrDefault("empresa", ""), base);
        } catch (Exception e) {
            respuesta = "Error del servidor: " + e;
        }
        byte[] b = respuesta.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        ex.getResponseHeaders().set("Access-Control-Allow-Origin", "*");
        ex.sendResponseHeaders(200, b.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(b);
        }
    }

    static String consulta(Map<String, String> p, String datos, String empresa, String base) throws IOException {
        String q = p.getOrDefault("q", "");
        switch (q) {
            case "58": return registrar(datos, "Nuevo".equals(p.get("modReg")));
            case "60": {
                String[] c = cuenta(p.getOrDefault("user", ""));
                if (c == null || !c[4].equals(datos)) return "No";
                return c[0] + "]" + c[1] + "]" + base + "]" + c[2] + "]" + c[3] + "]" + c[4] + "]" + c[5];
            }
            case "6": return "Syncronizado con servidor";
            case "1": {
                String usuario = cuentaCon(2, empresa);
                return usuario == null ? "No hay cuenta de la empresa " + empresa : copia(usuario, null);
            }
            case "2": return guardar(usuario(p), datos, null);
            case "9": return guardar(usuario(p), datos, p.get("tipo"));
            case "4": return copia(p.getOrDefault("usuario", ""), null);
            case "5": return copia(p.getOrDefault("usuario", ""), p.getOrDefault("ruta", ""));
            case "12": return eliminar(p.getOrDefault("tabla", ""), p.getOrDefault("codigor", ""), p.getOrDefault("codigou", ""));
            case "8": {
                Path estado = data.resolve("estado").resolve(archivo(p.getOrDefault("user", "")) + ".txt");
                return Files.exists(estado) ? Files.readAllLines(estado).get(0) : "Normal]]]No]No";
            }
            case "777":
                Files.deleteIfExists(data.resolve("estado").resolve(archivo(p.getOrDefault("user", "")) + ".txt"));
                return "Usuario " + p.get("user") + " en modo Normal";
            case "87": return nuevoUsuario(p);
            case "11": {
                if (cuenta(p.getOrDefault("user", "")) == null) return "No existe la cuenta " + p.get("user");
                agregar(dir(p.get("user")).resolve("rutas_detenidas.txt"), p.getOrDefault("ruta", ""));
                return "Ruta " + p.get("ruta") + " detenida";
            }
            case "59": return "Activacion rechazada: este servidor no activa sistemas";
            default: return "Consulta q=" + q + " no disponible en este servidor (usuario " + p.getOrDefault("user", "") + ")";
        }
    }

    /* datos: nombre]telefono]empresa]usuario]clave */
    static String registrar(String datos, boolean nuevo) throws IOException {
        String[] d = datos.split("]", -1);
        if (d.length < 5 || d[3].isEmpty() || d[4].isEmpty()) return "Datos incompletos: nombre]telefono]empresa]usuario]clave";
        String[] c = cuenta(d[3]);
        if (nuevo && c != null) return "El usuario " + d[3] + " ya existe";
        if (!nuevo && c == null) return "No existe la cuenta " + d[3];
        String fecha = c == null ? LocalDate.now().toString() : c[5];
        Files.createDirectories(dir(d[3]));
        Files.writeString(dir(d[3]).resolve("cuenta.txt"), String.join("]", d[0], d[1], d[2], d[3], d[4], fecha));
        return "Cuenta " + d[3] + " registrado exitosamente";
    }

    static String guardar(String usuario, String datos, String tipo) throws IOException {
        if (cuenta(usuario) == null) return "No existe la cuenta " + usuario;
        String[] partes = datos.split("\\|", -1);
        StringBuilder r = new StringBuilder("Copia guardada:");
        for (int i = 0; i < TABLAS.length && i < partes.length; i++) {
            if (tipo != null && !TABLAS[i].equals(tipo)) continue;
            List<Map<String, String>> filas = leer(usuario, TABLAS[i]);
            for (Map<String, String> nueva : filas(partes[i])) {
                String clave = nueva.containsKey("Codigo") ? "Codigo" : "Id";
                filas.removeIf(f -> nueva.get(clave) != null && nueva.get(clave).equals(f.get(clave)));
                filas.add(nueva);
            }
            escribir(usuario, TABLAS[i], filas);
            r.append(" ").append(TABLAS[i]).append(" ").append(filas.size());
        }
        return r.toString();
    }

    /* The kept data as the app's actualizar_local, SepararDatosCopia, Obtner_pagos and Obtner_Moras read it. */
    static String copia(String usuario, String ruta) throws IOException {
        if (cuenta(usuario) == null) return "No existe la cuenta " + usuario;
        List<Map<String, String>> clientes = leer(usuario, "Clientes"), prestamos = leer(usuario, "Prestamos");
        List<Map<String, String>> pagos = leer(usuario, "Pagos"), moras = leer(usuario, "Moras");
        if (ruta != null) {
            clientes.removeIf(c -> !ruta.equals(c.get("Ruta")));
            Set<String> codigos = valores(clientes, "Codigo");
            prestamos.removeIf(pr -> !codigos.contains(pr.get("Id_cliente")));
            Set<String> deRuta = valores(prestamos, "Codigo");
            pagos.removeIf(pa -> !deRuta.contains(pa.get("Id_prestamo")));
            moras.removeIf(m -> !deRuta.contains(m.get("Id_prestamo")));
        }
        StringBuilder j = new StringBuilder("{");
        columnas(j, clientes, "c_Codigos:Codigo c_Nombre:Nombre c_Cedulas:Cedula c_Rutas:Ruta c_Celulares:Celular "
                + "p_Direcciones:Direccion c_Fechas:Fecha c_Lats:Lat c_Lon:Lon Notas:Nota");
        columnas(j, prestamos, "p_Codigos:Codigo p_Montos:Monto p_Id_clientes:Id_cliente p_Id_usuarios:Id_usuario "
                + "p_Intereces:Interes p_ModoPagos:ModoPago p_CantidaPagos:CantidadPagos p_Pagos:Cuotas p_Fechas:Fecha "
                + "p_Moras:Mora p_Totales:Total p_Estados:Estado");
        columnas(j, pagos, "co_Montos:Monto co_Id_Prestamos:Id_prestamo co_Codigos:Codigo co_Fechas:Fecha "
                + "co_Id_usuarios:Id_usuario co_descrip:Descripcion co_CuotaNo:CuotaNo co_Restante:Restante");
        columnas(j, moras, "m_Montos:Monto m_Id_Prestamos:Id_prestamo m_Codigos:Codigo m_Fechas:Fecha "
                + "m_Id_usuarios:Id_usuario m_descrip:Descripcion m_Cobrada:Cobrada");
        j.setCharAt(j.length() - 1, '}');
        return j.toString();
    }

    /* q=12 names no user: the rows go from the accounts whose key is codigou, as the app's CodigoU is. */
    static String eliminar(String tabla, String codigo, String codigou) throws IOException {
        int n = 0;
        if (Files.isDirectory(data.resolve("cuentas"))) {
            for (Path d : Files.list(data.resolve("cuentas")).toArray(Path[]::new)) {
                String usuario = d.getFileName().toString();
                String[] c = cuenta(usuario);
                if (c == null || !c[4].equals(codigou)) continue;
                List<Map<String, String>> filas = leer(usuario, tabla);
                int antes = filas.size();
                filas.removeIf(f -> codigo.equals(f.get("Codigo")));
                n += antes - filas.size();
                escribir(usuario, tabla, filas);
            }
        }
        return "Eliminado de " + tabla + ": " + n;
    }

    static String nuevoUsuario(Map<String, String> p) throws IOException {
        String usuario = p.getOrDefault("usuario", ""), cuenta = cuentaCon(4, p.get("claveU"));
        if (cuenta == null) return "No existe una cuenta con esa clave";
        Path lista = dir(cuenta).resolve("usuarios.txt");
        if (Files.exists(lista) && Files.readAllLines(lista).stream().anyMatch(l -> l.startsWith(usuario + "]"))) {
            return "El cobrador " + usuario + " ya existe";
        }
        agregar(lista, usuario + "]" + p.get("nombre") + "]" + p.get("empresa") + "]" + p.get("modelo") + "]" + p.get("fabricante"));
        return "Cobrador " + usuario + " agregado a " + cuenta;
    }

    /* The user of the first account whose cuenta.txt field i is valor, or null. */
    static String cuentaCon(int i, String valor) throws IOException {
        if (Files.isDirectory(data.resolve("cuentas"))) {
            for (Path d : Files.list(data.resolve("cuentas")).toArray(Path[]::new)) {
                String[] c = cuenta(d.getFileName().toString());
                if (c != null && c[i].equals(valor)) return c[3];
            }
        }
        return null;
    }

    static String notificar(Map<String, String> p, String datos) throws IOException {
        agregar(data.resolve("reportes.txt"), p.getOrDefault("Nombre", "") + "|" + datos);
        return "Notificado";
    }

    static String usuario(Map<String, String> p) {
        return p.containsKey("username") ? p.get("username") : p.getOrDefault("Nombre", "");
    }

    static String[] cuenta(String usuario) throws IOException {
        Path f = dir(usuario).resolve("cuenta.txt");
        return usuario.isEmpty() || !Files.exists(f) ? null : Files.readString(f).split("]", -1);
    }

    static Path dir(String usuario) {
        return data.resolve("cuentas").resolve(archivo(usuario));
    }

    static String archivo(String nombre) {
        return nombre.replaceAll("[^A-Za-z0-9_.-]", "_");
    }

    static void agregar(Path f, String linea) throws IOException {
        Files.createDirectories(f.getParent());
        Files.writeString(f, linea + "\n", StandardOpenOption.CREATE, StandardOpenOption.APPEND);
    }

    static Set<String> valores(List<Map<String, String>> filas, String campo) {
        Set<String> s = new HashSet<>();
        for (Map<String, String> f : filas) s.add(f.get(campo));
        return s;
    }

    static void columnas(StringBuilder j, List<Map<String, String>> filas, String nombres) {
        for (String par : nombres.split(" ")) {
            String[] kc = par.split(":");
            j.append('"').append(kc[0]).append("\":[");
            for (int i = 0; i < filas.size(); i++) {
                j.append(i > 0 ? "," : "").append(texto(filas.get(i).getOrDefault(kc[1], "")));
            }
            j.append("],");
        }
    }

    static List<Map<String, String>> leer(String usuario, String tabla) throws IOException {
        Path f = dir(usuario).resolve(archivo(tabla) + ".json");
        return Files.exists(f) ? filas(Files.readString(f)) : new ArrayList<>();
    }

    static void escribir(String usuario, String tabla, List<Map<String, String>> filas) throws IOException {
        StringBuilder j = new StringBuilder("[");
        for (Map<String, String> f : filas) {
            j.append(j.length() > 1 ? ",{" : "{");
            int i = 0;
            for (Map.Entry<String, String> e : f.entrySet()) {
                j.append(i++ > 0 ? "," : "").append(texto(e.getKey())).append(':').append(texto(e.getValue()));
            }
            j.append('}');
        }
        Files.createDirectories(dir(usuario));
        Files.writeString(dir(usuario).resolve(archivo(tabla) + ".json"), j.append(']').toString());
    }

    /* Rows as the app's DbManager.Consultar writes them: [{ "Campo":"valor",... },...] */
    static List<Map<String, String>> filas(String json) {
        List<Map<String, String>> filas = new ArrayList<>();
        Pattern par = Pattern.compile("\"((?:[^\"\\\\]|\\\\.)*)\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"");
        for (String objeto : json.split("}")) {
            Matcher m = par.matcher(objeto);
            Map<String, String> fila = new LinkedHashMap<>();
            while (m.find()) fila.put(sinEscape(m.group(1)), sinEscape(m.group(2)));
            if (!fila.isEmpty()) filas.add(fila);
        }
        return filas;
    }

    static String texto(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    static String sinEscape(String s) {
        return s.replaceAll("\\\\(.)", "$1");
    }

    static Map<String, String> form(String s) {
        Map<String, String> m = new HashMap<>();
        if (s == null) return m;
        for (String kv : s.split("&")) {
            if (kv.isEmpty()) continue;
            int i = kv.indexOf('=');
            String k = i < 0 ? kv : kv.substring(0, i), v = i < 0 ? "" : kv.substring(i + 1);
            m.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return m;
    }
}
