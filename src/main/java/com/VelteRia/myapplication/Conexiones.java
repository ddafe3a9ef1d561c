/*
 * Posts two form fields, datos and empresa, to the given address and returns whatever text comes
 * back. Each call opens its own connection, keeps no state and copies the reply through
 * MainActivity.copyStream.
 */
package com.VelteRia.myapplication;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/* Envia datos y empresa al servidor por POST y devuelve el texto de la respuesta o del error */
public class Conexiones {

    public String veificar_p_on(String url, String datos, String empresa) {
        try {
            HttpURLConnection http = (HttpURLConnection) new URL(url.replace(" ", "%20")).openConnection();
            http.setRequestMethod("POST");
            http.setDoOutput(true);
            http.setConnectTimeout(15000);
            http.setReadTimeout(60000);
            String body = "datos=" + URLEncoder.encode(datos, "UTF-8") + "&empresa=" + URLEncoder.encode(empresa, "UTF-8");
            try (OutputStream out = http.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
            // A status of 400 or more reads the error stream instead, so a server's error page
            // comes back as text just like a normal reply. That stream may be null, which leaves
            // an empty string.
            InputStream in = http.getResponseCode() < 400 ? http.getInputStream() : http.getErrorStream();
            ByteArrayOutputStream reply = new ByteArrayOutputStream();
            if (in != null) {
                MainActivity.copyStream(in, reply);
                in.close();
            }
            return reply.toString("UTF-8");
        } catch (Exception ex) {
            // Any failure comes back as the exception's text rather than being thrown, including a
            // null datos or empresa that URLEncoder rejects.
            return ex.toString();
        }
    }
}
