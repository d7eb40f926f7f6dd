/*
 * Creates and versions the TARJETA table that TarjetaDAO reads and writes. onCreate defines an
 * autoincrement id and makes every other column not null, with tipo defaulting to '0'. On a
 * version increase onUpgrade drops the table and recreates it, so saved cards are discarded
 * instead of migrated.
 */
package renvedor.sergas.dao;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class TarjetaHelper extends SQLiteOpenHelper {

    public TarjetaHelper(Context context, String name, int version) {
        super(context, name, null, version);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE TARJETA (id integer primary key autoincrement, "+
                "fechanacimiento text not null, " +
                "iniciales1 text not null,"+
                "iniciales2 text not null,"+
                "sexo short not null,"+
                "control text not null,"+
                "digitoslugar text not null,"+
                "numero text not null,"+
                "nombre text not null," +
                " tipo text not null default '0')");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.d("On upgrade", "Actualizando de version " + oldVersion + " a " + newVersion);
        db.execSQL("DROP TABLE IF EXISTS TARJETA");
        onCreate(db);
    }
}
