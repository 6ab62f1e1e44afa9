/*
 * Lists the full charge history from batteryChargeLog.db, the same file the daily log screen
 * reads, and lets the user wipe it. onCreate opens the database, makes sure the table exists and
 * loads the list once, and onDestroy closes the kept cursor and the database. Deleting first asks
 * for confirmation in a custom dialog. It then clears the table through its own short-lived
 * connection and closes the screen.
 */
package galtetia.mypowermanagement;

import android.app.Dialog;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import app.alerts.ChargeHistoryDb;
import app.alerts.PrefsActivity;

public class MonthChargeLogActivity extends PrefsActivity {
    ListView listView;
    SimpleCursorAdapter logAdapter;
    SQLiteDatabase logDatabase;
    Cursor logCursor = null;

    private void closeScreen() {
        this.finish();
    }

    /**
     * Uses a separate connection rather than logDatabase and closes it after clearAll. The finally
     * block finishes the activity on every path, including the early return and any swallowed
     * exception.
     */
    public void deleteAllLogs() {
        SQLiteDatabase database = null;

        try {
            database = openOrCreateDatabase(getFilesDir().getPath() + "/batteryChargeLog.db", Context.MODE_PRIVATE, null);
            if (database == null) return;
            ChargeHistoryDb.createTable(database);

            ChargeHistoryDb.clearAll( database );
            database.close();
        } catch (Exception e) {
        } finally {
            this.finish();
        }
    }

    /**
     * Binds the history rows for the given mode into the single list. With no rows nothing is
     * bound, so the list keeps whatever adapter it had, which on first load means it stays empty.
     */
    public void loadLog(String mode) {
        if ( this.isFinishing() == true ) return;

        try {
            logCursor = ChargeHistoryDb.queryHistory( logDatabase, mode );

            if ( logCursor != null && logCursor.getCount() > 0 ) {
                this.startManagingCursor( logCursor );

                // Column names pair by position with the four view ids below, so _end_date goes
                // into logTextView2.
                String[] columns = new String[] { "_charge_time","_end_date","_note_column1","_note_column2" };
                int[] to = new int[] {
                        R.id.logTextView1,
                        R.id.logTextView2,
                        R.id.logTextView3,
                        R.id.logTextView4
                };

                logAdapter = new SimpleCursorAdapter(this, R.layout.charge_log_item_new, logCursor, columns, to);
                listView.setAdapter( logAdapter );
                logAdapter.notifyDataSetChanged();
            }
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onBackPressed() {
        closeScreen();
    }

    public void onBtnBackClicked(View v) {
        closeScreen();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_charge_log_all);

        try {
            listView = (ListView) this.findViewById(R.id.cLoglist);
            logDatabase = openOrCreateDatabase(getFilesDir().getPath() + "/batteryChargeLog.db", Context.MODE_PRIVATE, null);
            ChargeHistoryDb.createTable( logDatabase );

            // This screen only ever requests the tab1 mode.
            loadLog("tab1");
        } catch (Exception e) {
        }
    }

    /**
     * Builds a new dialog on each tap. Cancel only dismisses it, while Confirm dismisses it and
     * then runs deleteAllLogs, which finishes the activity.
     */
    public void onDeleteAllHistory(View v) {
        Dialog questionDialog;
        Button btnCancel;
        Button btnConfirm;

        try {
            if (this.isFinishing() == true) return;

            questionDialog = new Dialog(MonthChargeLogActivity.this);
            questionDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            questionDialog.setContentView(R.layout.activity_question_dialog);
            // A transparent window background means only the custom layout's own drawn content is
            // visible, not the default dialog frame.
            questionDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));

            TextView content = (TextView) questionDialog.findViewById(R.id.txtContent);
            content.setText( getResources().getString( R.string.cont_25 ) );

            btnCancel = (Button) questionDialog.findViewById(R.id.buttonCancel);
            btnCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    switch (view.getId()) {
                        case R.id.buttonCancel:
                            if (isFinishing() == true) break;
                            if (questionDialog != null && questionDialog.isShowing()) {
                                questionDialog.dismiss();
                            }
                            break;
                    }
                }
            });

            btnConfirm = (Button) questionDialog.findViewById(R.id.buttonConfirm);
            btnConfirm.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    switch (view.getId()) {
                        case R.id.buttonConfirm:
                            // The dismiss is skipped if the activity is already finishing, but the
                            // delete still runs.
                            if (isFinishing() == false) {
                                if (questionDialog != null && questionDialog.isShowing()) {
                                    questionDialog.dismiss();
                                }
                            }
                            deleteAllLogs();
                            break;
                    }
                }
            });

            // Showing a dialog for an activity that is finishing can fail because its window is
            // going away, hence this check.
            if (this.isFinishing() == false) {
                if (questionDialog.isShowing() == false) {
                    questionDialog.show();
                }
            }
        } catch (Exception e) {
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // super.onDestroy runs first, so the isClosed check avoids closing the cursor a second
        // time.
        if (logCursor != null && !logCursor.isClosed()) {
            stopManagingCursor(logCursor);
            logCursor.close();
        }

        if ( logDatabase != null ) {
            logDatabase.close();
        }
    }
}
