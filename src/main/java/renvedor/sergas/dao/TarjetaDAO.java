/*
 * Stores Tarjeta records in the TARJETA table through one TarjetaHelper opened on
 * Constantes.DB_NAME at schema version 3. Adding and editing first call validarTarjeta, which asks
 * Helper.getCookiesLogin for login cookies; only when that returns non-null is the row written,
 * otherwise the method returns false without touching the database. Each method opens the database
 * through the shared helper and closes the helper once its statement has run. Reading rebuilds
 * Tarjeta objects column by column and sets their ids afterwards.
 */
package renvedor.sergas.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import renvedor.sergas.model.Tarjeta;
import renvedor.sergas.utils.Constantes;
import renvedor.sergas.utils.Helper;
import renvedor.sergas.utils.MyException;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static renvedor.sergas.utils.Constantes.TAG;

public class TarjetaDAO {
    private TarjetaHelper helperDB;
    private SQLiteDatabase base;
    /**
     * This order fixes the cursor indexes used in obtenerTodasTarjetas: 0 is id, 4 is sexo, 6 is
     * digitosLugar, 7 is numero and 9 is tipo.
     */
    private String[] columnas = {"id", "fechaNacimiento", "iniciales1", "iniciales2", "sexo", "control", "digitosLugar", "numero", "nombre", "tipo"};

    public TarjetaDAO(Context cont) {
        // A stored database with a version below 3 makes TarjetaHelper.onUpgrade drop and recreate
        // the table, so saved cards are lost.
        helperDB = new TarjetaHelper(cont, Constantes.DB_NAME, 3);

    }

    /**
     * Returns true after the insert and false when validation finds no login cookies; a
     * SQLException is logged and rethrown as MyException. Every value is bound through
     * String.valueOf, so a null field is stored as the text "null" instead of breaking a not-null
     * column.
     */
    public Boolean anadirTarjeta(Tarjeta tarj, Context c) throws MyException {
        if (validarTarjeta(tarj,c)) {
            try {
                SQLiteDatabase db = helperDB.getWritableDatabase();
                // The id column is left out so SQLite assigns it; the mixed-case names still match
                // the lowercase schema because SQLite column names are case-insensitive.
                db.execSQL("INSERT INTO TARJETA (fechaNacimiento," +
                        "iniciales1," +
                        "iniciales2," +
                        "sexo," +
                        "control," +
                        "digitosLugar," +
                        "numero," +
                        "nombre," +
                        "tipo)" +
                        "VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?)",
                        new Object[]{
                                String.valueOf(tarj.getFechaNacimiento()),
                                String.valueOf(tarj.getIniciales1()),
                                String.valueOf(tarj.getIniciales2()),
                                String.valueOf(tarj.getSexo()),
                                String.valueOf(tarj.getControl()),
                                String.valueOf(tarj.getDigitosLugar()),
                                String.valueOf(tarj.getNumero()),
                                String.valueOf(tarj.getNombre()),
                                String.valueOf(tarj.getTipo().getTipo())});
                helperDB.close();
            } catch (SQLException e) {
                Log.e(TAG, "Error al guardar tarjeta", e);
                throw new MyException("Error al guardar tarjeta en movil: "+e.getMessage());
            }
            return true;
        }else return false;
    }

    /**
     * A card counts as valid exactly when Helper.getCookiesLogin returns a non-null cookie map for
     * it; a MyException from that call reaches the caller unchanged.
     */
    public Boolean validarTarjeta(Tarjeta t, Context ctx) throws MyException{
        Map<String, String> cookies = Helper.getCookiesLogin(t, false, ctx);
        return (cookies!=null);
    }

    /**
     * Updates the row whose id equals tarj.getId(), so the card must carry the id set in
     * obtenerTodasTarjetas; an id that matches no row changes nothing and the method still returns
     * true.
     */
    public Boolean editarTarjeta(Tarjeta tarj, Context c) throws MyException {
        if (validarTarjeta(tarj, c)) {
            ContentValues nuevos = new ContentValues();
            nuevos.put("iniciales1", tarj.getIniciales1());
            nuevos.put("iniciales2", tarj.getIniciales2());
            nuevos.put("fechanacimiento", tarj.getFechaNacimiento());
            nuevos.put("sexo", tarj.getSexo());
            nuevos.put("control", tarj.getControl());
            nuevos.put("digitoslugar", tarj.getDigitosLugar());
            nuevos.put("numero", tarj.getNumero());
            nuevos.put("nombre", tarj.getNombre());
            // The type is stored as its getTipo() string, which the Tarjeta constructor maps back
            // to a TipoTarjeta when reading.
            nuevos.put("tipo", tarj.getTipo().getTipo());
            try {
                SQLiteDatabase db = helperDB.getWritableDatabase();
                db.update("TARJETA", nuevos, "id=" + tarj.getId(), null);
                helperDB.close();
            } catch (SQLException e) {
                Log.e(TAG, "Error al editar tarjeta", e);
                throw new MyException("Error al guardar tarjeta en movil: "+e.getMessage());
            }
            return true;
        }else return false;
    }

    /**
     * Deletes by id with no validation; an unknown id deletes nothing, and a SQLException is not
     * caught here.
     */
    public void eliminarTarjeta(int id) {
        SQLiteDatabase db = helperDB.getWritableDatabase();
        db.delete("TARJETA", "id=" + id, null);
        helperDB.close();

    }

    public List<Tarjeta> obtenerTodasTarjetas() {
        List<Tarjeta> listTarj = new ArrayList<Tarjeta>();
        SQLiteDatabase db = helperDB.getReadableDatabase();
        Cursor cursor = db.query("TARJETA", columnas, null, null, null, null, null);
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            // The constructor takes numero before digitosLugar, so column 7 is passed before
            // column 6. sexo is read as a short and turned back into text, e.g. a stored 1 becomes
            // "1".
            Tarjeta tarj = new Tarjeta(cursor.getString(1),
                    cursor.getString(2),
                    cursor.getString(3),
                    String.valueOf(cursor.getShort(4)),
                    cursor.getString(5),
                    cursor.getString(7),
                    cursor.getString(6),
                    cursor.getString(8),
                    cursor.getString(9));
            // The constructor has no id parameter, so the primary key is set afterwards for later
            // editarTarjeta and eliminarTarjeta calls.
            tarj.setId(cursor.getInt(0));
            listTarj.add(tarj);
            cursor.moveToNext();
        }
        cursor.close();
        helperDB.close();
        return listTarj;
    }
}
