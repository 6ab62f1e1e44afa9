/*
 * Writes one battery charge record in the background. It opens a private SQLite file in the app's
 * files directory, makes sure the table exists, then hands the three string arguments to one of
 * two ChargeHistoryDb writers, chosen by the action given at construction. The database handle is
 * kept in a field so the cancel and post-execute hooks can close it too.
 */
package app.media;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;

import app.alerts.ChargeHistoryDb;

public class BatteryLogTask extends AsyncTask<String, Void, String> {
    private Context context;
    SQLiteDatabase database;
    String action;

    public BatteryLogTask(Context context, String action) {
        this.context = context;
        this.action = action;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    /**
     * Returns an empty string on success and "Unknown" if any step throws, and the finally block
     * closes the database in both cases. The CAUTION and NONPLUG actions read str[0] to str[2], so
     * fewer than three arguments ends in "Unknown". Any other action only creates the table.
     */
    protected String writeLog(String... str) {
        try {
            String databasePath = this.context.getFilesDir().getPath() + "/" + "batteryChargeLog.db";
            this.database = context.openOrCreateDatabase(databasePath, Context.MODE_PRIVATE, null);

            if (this.database == null) {
                this.database = this.context.openOrCreateDatabase("batteryChargeLog.db", Context.MODE_PRIVATE, null);
            }

            ChargeHistoryDb.createTable(this.database);

            switch (action) {
                case "CAUTION":
                    ChargeHistoryDb.insertChargeRecord(this.database, this.context, str[0], str[1], str[2]);
                    break;
                case "NONPLUG":
                    ChargeHistoryDb.saveChargeRecord(this.database, this.context, str[0], str[1], str[2]);
                    break;
            }
        } catch (Exception e) {
            return "Unknown";
        } finally {
            if(database != null) {
                database.close();
            }
        }

        return "";
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();

        if(database != null) {
            database.close();
        }
    }

    protected void closeDatabase(String result) {
        super.onPostExecute(result);

        try {
            if (database != null) {
                database.close();
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected String doInBackground(String... params) {
        return writeLog(params);
    }

    @Override
    protected void onPostExecute(String result) {
        closeDatabase(result);
    }
}
