package renvedor.sergas.backup;

import android.app.backup.FileBackupHelper;
import android.content.Context;

/**
 * Backs up the SQLite file itself. FileBackupHelper resolves names against the files directory,
 * so the database is named from there: ../databases/ and its name.
 */
public class DbBackupHelper extends FileBackupHelper {
    public DbBackupHelper(Context context, String dbname){
        super(context, "../databases/" + dbname);
    }
}
