/*
 * Registers a DbBackupHelper under the key db_key_bk when the agent is created, so the backup
 * framework copies the Constantes.DB_NAME database file.
 */
package renvedor.sergas.backup;

import android.app.backup.BackupAgentHelper;
import android.app.backup.BackupHelper;

import renvedor.sergas.utils.Constantes;

public class MyBackupAgent extends BackupAgentHelper {
    private static final String DATABASE = "db_key_bk";

    @Override
    public void onCreate(){
        BackupHelper dbs = new DbBackupHelper(this, Constantes.DB_NAME);
        addHelper(DATABASE, dbs);
    }

}
