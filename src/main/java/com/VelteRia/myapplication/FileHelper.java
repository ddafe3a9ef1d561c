/*
 * Writes text to a .txt file in the app's private files folder, then offers it to other apps
 * through the system chooser. It shares a FileProvider content URI, so the private file can be
 * read without exposing its path.
 */
package com.VelteRia.myapplication;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

public class FileHelper {

    /* Escribe el texto en nombre.txt y abre el selector para compartirlo */
    public static void createAndShareTextFile(Context context, String name, String text) {
        // A file of the same name is overwritten, so sharing the same name twice sends only the
        // latest text.
        File file = new File(context.getFilesDir(), name + ".txt");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            // On a write failure, the user sees a toast and nothing is shared.
            Toast.makeText(context, "Error al crear archivo:" + e.toString(), Toast.LENGTH_SHORT).show();
            return;
        }
        // The authority is the package name plus ".provider". FileProvider throws if no provider
        // with that authority covers the files folder.
        Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + ".provider", file);
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        // Without this flag, the app picked in the chooser could not open the content URI.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        context.startActivity(Intent.createChooser(intent, "Compartir copia"));
    }
}
