/*
 * Methods marked @JavascriptInterface are the ones page script can call; each one forwards its
 * string to the MainActivity given to the constructor or shows a toast.
 */
package com.VelteRia.myapplication;

import android.content.Context;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

public class WebAppInterface {
    Context mContext;
    MainActivity mainActivity;

    WebAppInterface(MainActivity activity) {
        mainActivity = activity;
    }
    /* Muestra Toast  */
    @JavascriptInterface
    public void showToast(String msg) {
        Toast.makeText(mainActivity.getApplicationContext(), msg, Toast.LENGTH_LONG).show();
    }
    /* Valida usuario  */
    @JavascriptInterface
    public void validar_usuario(String msg){
        // The raw message is saved in Dat before validation runs, so MainActivity can read it
        // later.
        mainActivity.Dat=msg;
        mainActivity.ValidarUsersLive(msg);
    }

    @JavascriptInterface
    public void jsImportarCopia(String dtcopia) {
        // Saved in Dat before the update starts, the same way as in validar_usuario.
        mainActivity.Dat = dtcopia;
        mainActivity.actualizar_conHilos(dtcopia);
    }

    /* Actualiza server */
    @JavascriptInterface
    public void SetNewServ(String serv) {
        // The server is updated first, and then the toast confirms the new value.
        mainActivity.updateServ(serv);
        Toast.makeText(mainActivity.getApplicationContext(), "Server modificado a "+serv, Toast.LENGTH_LONG).show();
    }

    /* Devuelve un mensaje de prueba */
    @JavascriptInterface
    public String getMessage() {
        return "Hola desde Java (Android)";
    }

}
