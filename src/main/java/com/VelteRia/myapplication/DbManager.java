/*
 * Holds SQL CREATE TABLE statements as public constants and wraps one writable SQLite database
 * opened through DbHelper in the constructor. Write methods take column names as a comma-separated
 * string and values as a "]"-separated string, pair them by index into ContentValues, and return
 * "ok" or the exception text instead of throwing. Query methods run raw SQL and turn every cursor
 * row into a JSON-like array of objects that map column name to value, with every value quoted as
 * a string. Every method uses the same db handle, so the constructor must succeed before any call.
 */
package com.VelteRia.myapplication;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public class DbManager {

    private DbHelper helper;
    private SQLiteDatabase db;

    /**
     * Each table has an autoincrement integer Id and only text columns, so amounts, counts and
     * dates are stored as strings.
     */
    public static final String createEmpresa = "create table Empresa(Id integer primary key autoincrement," +
            "Nombre text(10),Telefono text(25),Direccion text(70),Codigo text(30),Fecha text(20)," +
            "Eslogan text(35),NombreU text(40),UserU text(30),ClaveU text(30),CodigoU text(30)," +
            "Auto_update text(30))";

    public static final String createUsuarios = "create table Usuarios(Id integer primary key autoincrement,"+
            "Nombre text(25),Usuario text(25),Clave text(25),Rol text(30),Fecha text(30),Codigo text(30))";

    public static  final String createPrestamo = "create table Prestamos(Id integer primary key autoincrement," +
            "Codigo text(10),Id_usuario text(25),Monto text(25),Id_cliente text(30),Interes text(10)," +
            "ModoPago text(20),CantidadPagos text(10),Cuotas text(10),Fecha text(30),Mora text(10)," +
            "Total text(15),Estado text(30),Producto text(30),Cantidad text(10),Local text(10))";

    public static  final String createMoras = "create table Moras(Id integer primary key autoincrement," +
            "Id_prestamo text(10),Id_usuario text(25),Monto text(25),Descripcion text(100),Codigo text(50),Fecha text(30),Cobrada text(20), Local text(10))";

    public static final String Create_cliente = "create table Clientes(Id integer primary key autoincrement," +
            "Codigo text(25),Nombre text,Cedula text(25),Ruta text(25),Celular text(25)," +
            "Direccion text,Fecha text(25),Lat text(30),Lon text(30),Id_usuario text(20)," +
            "Monto_prestado text(25),Cuota_pagadas text(20),Mora_atrasada text(20),Monto_mora text(20)," +
            "Fecha_inicio text(20),Cuotas text(25),Tota_cuotas text(20),Nota text(150),Foto text(150));";

    public static  final String CretePagos = "create table Pagos(Id integer primary key autoincrement," +
            "Id_prestamo text(20),Id_usuario text(25),Monto text(25),Descripcion text(100)," +
            "Codigo text(50),Fecha text(30), CuotaNo text(10), Restante text(10), Local text(10))";

    public static final String Rutas = "create table Rutas(Id integer primary key autoincrement," +
            "Nombre text(30),Dia text(30))";

    public static final String Eliminados = "create table Eliminados(Id integer primary key autoincrement," +
            "Id_usuario text(25),Nombre text(25),Fecha text(30),CodigoR text(30),Codigo text(30))";

    public static final String Productos = "create table Productos(Id integer primary key autoincrement," +
            "Nombre text(25),Precio text(15),Costo text(15),Exitencia text(10),Codigo text(25),Nota text(100))";

    public static final String Images = "create table Images(Id integer primary key autoincrement, " +
            "Path text(150), Codigo_cliente text(50),Codigo text(50), Datos text())";

    public static final String Gastos = "create table Gastos(Id integer primary key autoincrement," +
            "Id_usuario text(25),Monto text(25),Descripcion text(100),Fecha text(30),Codigo text(30)," +
            "Tipo text(80), Local text(10))";

    public static final String Cuadres = "create table Cuadres(Id integer primary key autoincrement," +
            "Id_usuario text(20),Monto_iniciar text(15),Monto_final text(15)," +
            "Prestado text(15),Cobrado text(15),Gastado text(15),Cuadre text(15),Fecha text(30))";

    public DbManager(Context context)
    {
        helper = new DbHelper(context);
        // Opened once and shared by all methods; if the database cannot be opened, the constructor
        // throws and no instance exists.
        db = helper.getWritableDatabase();
    }

    /**
     * Maps each parameter to the column of the same name and inserts one row into Clientes; insert
     * returns -1 on failure, which the check below turns into an error message.
     */
    public String insert_Clientes(String p_Codigo, String p_Nombre, String p_Cedula, String p_Ruta, String p_Telefono,
                          String p_Celular, String p_Direccion, String p_Correo, String p_Limite_credito,
                          String p_Num_precio, String fecha){
        String r;
        try {
            ContentValues con = new ContentValues();
                con.put("Codigo", p_Codigo);
                con.put("Nombre", p_Nombre);
                con.put("Cedula", p_Cedula);
                con.put("Ruta", p_Ruta);
                con.put("Telefono", p_Telefono);
                con.put("Celular", p_Celular);
                con.put("Direccion", p_Direccion);
                con.put("Correo", p_Correo);
                con.put("Limite_credito", p_Limite_credito);
                con.put("Num_precio", p_Num_precio);
                con.put("Fecha", fecha);
            if (db.insert("Clientes", null, con) <= 0)
                r = "Error a insert:Clientes";
            else
                r = "ok";
        } catch (Exception ex) {
            r = ex.toString();
        }
        return r;
    }

    /**
     * Pairs column i with value i, for example camps "Nombre,Dia" and val "Lunes]" give
     * Nombre=Lunes and Dia="null"; values beyond the column count are ignored, and too few values
     * raise an index error that is returned as text.
     */
    public String Insertar(String camps,String val,String tab){
        String r;
        try {
            String[] campos = camps.split(",");
            // The -1 limit keeps trailing empty pieces, so "a]" yields two values; without it the
            // last empty value would be dropped and the loop would index past the array.
            String[] vals = val.split("]", -1);
            ContentValues con = new ContentValues();
            for (int i = 0; i < campos.length; i++) {
                // An empty value is stored as the four-letter text "null", not as SQL NULL.
                if (vals[i].equals(""))
                    vals[i] = "null";
                con.put(campos[i], vals[i]);
            }
            if (db.insert("" + tab, null, con) <= 0)
                r = "Error a insert:" + tab;
            else
                r = "ok";
        } catch (Exception ex) {
            r = ex.toString();
        }
        return r;
    }

    /**
     * Inserts a fixed row of constant values into Productos; unlike the other writers it has no
     * try/catch, so exceptions reach the caller.
     */
    public String InserTest() {

        ContentValues con = new ContentValues();
        con.put("Clave","1455");
        con.put("Descripcion","Pan pepin");
        con.put("Impuesto","0");
        con.put("Precio1","100");
        con.put("Precio2","90");
        con.put("Precio3","80");
        con.put("Precio4","70");
        if (db.insert("Productos",null,con) <= 0)
            return "Error a insert:Productos";

        return "ok";
    }

    /**
     * condi is raw WHERE text with no bound arguments; the deleted-row count is ignored, so "ok"
     * is returned even when nothing matched, and a null condi becomes the text "null".
     */
    public String Delete_any(String tab,String condi)
    {
        String s;
        try {
            db.delete("" + tab, "" + condi, null);
            s="ok";
        }catch (Exception ex)
        {
            s=ex.toString();
        }
        return s;
    }

    /*Actualiza los campos indicados de la tabla*/
    public String Update(String camps,String val,String tab,String Condicion){
        // Same index pairing as Insertar, but empty values stay empty strings; "ok" means only
        // that no exception occurred, not that any row changed.
        String r;
        try{
            String[] campos = camps.split(",");
            String[] vals = val.split("]", -1);

            ContentValues con = new ContentValues();
            for (int i=0;i<campos.length;i++){
                con.put(campos[i], vals[i]);
            }
            db.update(tab, con,Condicion, null);
            r="ok";
        }catch (Exception ex){
            r = ex.toString();
        }
        return r;
    }

    /*Actualiza un solo campo de la tabla*/
    public String Update_2(String camps,String val,String tab,String Condicion){
        // Sets a single column; a null Condicion leaves the update without a WHERE clause, so
        // every row in the table is changed.
        String r;
        try{
            ContentValues con = new ContentValues();
            con.put(""+camps, val);
            db.update(tab, con,Condicion, null);
            r="ok";
        }catch (Exception ex){
            r = ex.toString();
        }
        return r;
    }

    //Consulta con rango de fechas; q termina en el campo a comparar
    public String consultar_GporFecha(String q,String f1,String f2)
    {
        // For example, q "select * from Pagos where Fecha" becomes "select * from Pagos where
        // Fecha BETWEEN ? AND ?" with f1 and f2 bound; on text columns the range follows string
        // order.
        q=q+" BETWEEN ? AND ?";
        String camp="",values="",r;
        try {
            Cursor c=db.rawQuery(q,new String[]{f1, f2});
            // mx and x track the row position so a comma is written after every row except the
            // last.
            int mx=c.getCount();int x=0;
            int allColum=c.getColumnCount();
            if (c.moveToFirst()){
                do{
                    for (int i=0;i<allColum;i++){
                        if(i<(allColum-1))
                            values+="\""+c.getColumnName(i)+"\":\""+c.getString(i)+"\",";
                        else
                            values+="\""+c.getColumnName(i)+"\":\""+c.getString(i)+"\"";
                    }
                    // With two rows of one column the result is [{ "Id":"1"},{ "Id":"2" }]; with
                    // no rows it is "[]".
                    if (x<(mx-1))
                        camp+="{ "+values+"},";
                    else
                        camp+="{ "+values+" }";
                    values="";
                    x++;
                }while (c.moveToNext());
            }
            c.close();
            r="["+camp+"]";
        } catch (Exception ex) {
            r=ex.toString();
        }
        return r;
    }

    public Cursor Consultar_all(String query){
        // The cursor is returned open and the caller must close it; no arguments are bound, so
        // query must be complete SQL.
        return db.rawQuery(query,null);
    }

    /**
     * Serializes rows the same way as consultar_GporFecha but runs q without bound arguments; on
     * failure the exception text is returned instead of an array.
     */
    public String Consultar(String q,String from){
        String camp="",values="",r;
        try {
            Cursor c=Consultar_all(q);
            int mx=c.getCount();int x=0;
            int allColum=c.getColumnCount();
            if (c.moveToFirst()){
                do{
                    for (int i=0;i<allColum;i++){
                        if(i<(allColum-1))
                            values+="\""+c.getColumnName(i)+"\":\""+c.getString(i)+"\",";
                        else
                            values+="\""+c.getColumnName(i)+"\":\""+c.getString(i)+"\"";
                    }
                    if (x<(mx-1))
                        camp+="{ "+values+"},";
                    else
                        camp+="{ "+values+" }";
                    values="";
                    x++;
                }while (c.moveToNext());
            }
            c.close();
            r="["+camp+"]";
        } catch (Exception ex) {
            r=ex.toString();
        }
        return r;
    }

    public String Consultar_hilo(String q){
        StringBuilder camp= new StringBuilder();
        String r;
        try {
            Cursor c = Consultar_all(q);
            // The early return closes the cursor before leaving, so a query without rows yields
            // "[]" without leaking it.
            if (c==null || !c.moveToFirst()) { // Retorna lista vacía en caso de nulo o sin filas
                if (c!=null) c.close();
                return "[]";
            }

            int mx = c.getCount();
            int allColum = c.getColumnCount();
            int x = 0;

            do {
                StringBuilder values = new StringBuilder();
                for (int i = 0; i < allColum; i++) {
                    // Each value is wrapped in quotes, so numbers and nulls also come out as
                    // strings.
                    values.append("\"").append(c.getColumnName(i)).append("\":\"").append(c.getString(i)).append("\"");
                    if (i < allColum - 1) values.append(",");
                }
                camp.append("{").append(values).append("}");
                if (x < mx - 1) camp.append(",");
                x++;
            } while (c.moveToNext());
            c.close();
            r = "[" + camp + "]";
        } catch (Exception ex) {
            // The "error:" prefix lets a caller tell a failure apart from an array, which always
            // starts with "[".
            r = "error:" + ex.toString();
        }
        return r;
    }
}
