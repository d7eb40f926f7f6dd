package renvedor.sergas.backup;

import android.app.backup.FileBackupHelper;
import android.content.Context;

/**
 * Backs up the SQLite file itself, resolved through the app's database directory.
 */
public class DbBackupHelper extends FileBackupHelper {
    public DbBackupHelper(Context context, String dbname){
        super(context, context.getDatabasePath(dbname).getAbsolutePath());
    }
}
