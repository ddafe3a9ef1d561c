/*
 * Creates and versions the app's local SQLite database through SQLiteOpenHelper. The framework
 * calls onCreate when the database file does not exist yet, which builds eleven tables for
 * clients, payments, late fees, loans, users, company data, expenses, cash balances, products,
 * deleted records and routes. It calls onUpgrade instead when the stored version is below
 * DB_version. Amounts, counts and dates are all kept in text columns.
 */
package com.VelteRia.myapplication;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

  public class DbHelper extends SQLiteOpenHelper {

  //version de la base de datos-------------------------------------------
    static  final String Db_Name="VentasDb54.sqlite";

  /**
   * Raising this number makes SQLiteOpenHelper run onUpgrade on existing databases at their next
   * open; new installs go straight to onCreate and never run onUpgrade, so a schema change has to
   * be made in both methods.
   */
  static final  int DB_version=56;


    /**
     * The database opens lazily: neither onCreate nor onUpgrade runs until getReadableDatabase or
     * getWritableDatabase is first called.
     */
    public DbHelper(Context contexto){
        super(contexto,Db_Name,null,DB_version);




    }
    /**
     * Runs once, inside a transaction that the helper opens, for a database that does not exist
     * yet; if any statement throws, all of the creation is rolled back.
     */
    @Override
    public void onCreate(SQLiteDatabase bd){

       // SQLite does not enforce the lengths in text(n); they only give the column text affinity,
       // so longer values are stored whole.
       String q_clientes="create table Clientes(Id integer primary key autoincrement," +
                "Codigo text(25)," +
               "Nombre text," +
               "Cedula text(25)," +
               "Ruta text(25)," +
               "Celular text(25)," +
                "Direccion text," +
                "Fecha text(25)," +
                "Lat text(30)," +
                "Lon text(30)," +
                "Id_usuario text(20)," +
                "Monto_prestado text(25)," +
                "Cuota_pagadas text(20)," +
                "Mora_atrasada text(20)," +
                "Monto_mora text(20)," +
                "Fecha_inicio text(20)," +
                "Cuotas text(25)," +
                "Tota_cuotas text(20)," +
                "Nota text(150)," +
                "Foto text(150)" +
                ");";
        bd.execSQL(q_clientes);


        String q_pagos="create table Pagos(Id integer primary key autoincrement," +
                "Id_prestamo text(20)," +
                "Id_usuario text(25)," +
                "Monto text(25)," +
                "Descripcion text(100)," +
                "Codigo text(50)," +
                "Fecha text(30), "+
                "CuotaNo text(10), "+
                "Restante text(10), "+
                "Local text(10)"+
                ")";
        bd.execSQL(q_pagos);

        String q_mora="create table Moras(Id integer primary key autoincrement," +
                "Id_prestamo text(10)," +
                "Id_usuario text(25)," +
                "Monto text(25)," +
                "Descripcion text(100)," +
                "Codigo text(50)," +
                "Fecha text(30)," +
                "Cobrada text(20), "+
                "Local text(10)"+
                ")";
        bd.execSQL(q_mora);

        String q_prestamos="create table Prestamos(Id integer primary key autoincrement," +
                "Codigo text(10)," +
                "Id_usuario text(25)," +
                "Monto text(25)," +
                "Id_cliente text(30)," +
                "Interes text(10)," +
                "ModoPago text(20)," +
                "CantidadPagos text(10)," +
                "Cuotas text(10)," +
                "Fecha text(30)," +
                "Mora text(10)," +
                "Total text(15)," +
                "Estado text(30)," +
                "Producto text(30)," +
                "Cantidad text(10),"+
                "Local text(10)"+
                ")";
        bd.execSQL(q_prestamos);

        String q_usuarios="create table Usuarios(Id integer primary key autoincrement," +
                "Nombre text(25)," +
                "Usuario text(25)," +
                "Clave text(25)," +
                "Rol text(30)," +
                "Fecha text(30),"+
                "Codigo text(30)"+
                ")";
        bd.execSQL(q_usuarios);

        String q_empresa="create table Empresa(Id integer primary key autoincrement," +
                "Nombre text(10)," +
                "Telefono text(25)," +
                "Direccion text(70)," +
                "Codigo text(30)," +
                "Fecha text(20),"+
                "Eslogan text(35),"+
                "NombreU text(40),"+
                "UserU text(30),"+
                "ClaveU text(30),"+
                "CodigoU text(30),"+
                "Auto_update text(30)"+
                ")";
        bd.execSQL(q_empresa);

        String q_gastos="create table Gastos(Id integer primary key autoincrement," +
                "Id_usuario text(25)," +
                "Monto text(25)," +
                "Descripcion text(100)," +
                "Fecha text(30)," +
                "Codigo text(30),"+
                "Tipo text(80), "+
                "Local text(10)"+
                ")";
        bd.execSQL(q_gastos);

        String q_cuadres="create table Cuadres(Id integer primary key autoincrement," +
                "Id_usuario text(20)," +
                "Monto_iniciar text(15)," +
                "Monto_final text(15)," +
                "Prestado text(15)," +
                "Cobrado text(15)," +
                "Gastado text(15)," +
                "Cuadre text(15),"+
                "Fecha text(30)"+
                ")";
        bd.execSQL(q_cuadres);

        String q_producto="create table Productos(Id integer primary key autoincrement," +
                "Nombre text(25)," +
                "Precio text(15)," +
                "Costo text(15)," +
                "Exitencia text(10)," +
                "Codigo text(25)," +
                "Nota text(100)"+
                ")";
        bd.execSQL(q_producto);

        String q_Eliminados="create table Eliminados(Id integer primary key autoincrement," +
                "Id_usuario text(25)," +
                "Nombre text(25)," +
                "Fecha text(30)," +
                "CodigoR text(30),"+
                "Codigo text(30)"+
                ")";
        bd.execSQL(q_Eliminados);


        String q_Rutas="create table Rutas(Id integer primary key autoincrement," +
                "Nombre text(30)," +
                "Dia text(30)"+
                ")";
        bd.execSQL(q_Rutas);



    }

    /**
     * Only databases below version 54 are altered; those at 54 or 55 reach 56 with no change.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        String q_update="";

        // databases older than version 54 lack the Foto column
        if(oldVersion<54){
            // This default fills Foto in existing rows and in new rows that leave it out, while
            // onCreate declares Foto with no default, so on a fresh install it stays null unless a
            // value is given.
            q_update="ALTER TABLE Clientes ADD Foto text(500) default 'Icons/iconCed.png'";
            db.execSQL(q_update);
        }

    }
}
