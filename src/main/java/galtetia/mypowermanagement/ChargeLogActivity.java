/*
 * Shows charge history from the app's batteryChargeLog.db in two tabs, each with its own list,
 * plus six count fields that both tabs share. onCreate looks up the views, gives each list a
 * column header, opens the database, makes sure its table exists, and loads tab1 before building
 * the tabs. After that, every tab switch calls loadLog with the tab's id. loadLog keeps the latest
 * cursor in a field so that onDestroy can close it together with the database.
 */
package galtetia.mypowermanagement;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import app.alerts.ChargeHistoryDb;
import app.alerts.PrefsActivity;

public class ChargeLogActivity extends PrefsActivity {
    /**
     * There is one list per tab, and loadLog picks which one gets the new adapter by tab id; any
     * other tab id updates only the counts.
     */
    ListView tab1List;
    ListView tab2List;
    TabHost tabHost;
    /**
     * Both tabs write to the same count fields, so these always show the figures of whichever tab
     * loaded last.
     */
    TextView fullCountText;
    TextView normalCountText;
    TextView overchargeCountText;
    TextView overVoltageCountText;
    TextView overheatCountText;
    TextView coldCountText;

    SQLiteDatabase database;
    Cursor cursor = null;

    private void closeScreen() {
        finish();
    }

    /**
     * Queries the day's statistics for the given tab id, binds the rows into that tab's list, and
     * copies the six counts from the first row into the shared text fields. Any exception is
     * printed, and fields already set keep their new values.
     */
    public void loadLog(String tabId) {
        // Returns early while the activity is closing, so no query or view update runs for a
        // screen that is going away.
        if ( this.isFinishing() == true ) return;

        try {
            // Each call replaces the cursor field, so only the most recently loaded cursor is
            // closed explicitly in onDestroy; earlier ones rely on startManagingCursor, or were
            // closed here when empty.
            cursor = ChargeHistoryDb.queryDailyStatistics( database, tabId );
            if ( cursor != null && cursor.getCount() > 0 ) {
                startManagingCursor( cursor );

                // Each name pairs by position with the view id at the same index in to, so
                // _start_date fills logTextView2; CursorAdapter also requires the cursor to have
                // an _id column.
                String[] columns = new String[] { "_id", "_start_date", "_end_date","_charge_time","_etc" };
                int[] to = new int[] {
                        R.id.logTextView1,
                        R.id.logTextView2,
                        R.id.logTextView3,
                        R.id.logTextView4,
                        R.id.logTextView5
                };

                SimpleCursorAdapter adapter = new SimpleCursorAdapter(this, R.layout.charge_log_item, cursor, columns, to);
                if ("tab1".equals(tabId)) {
                    tab1List.setAdapter(adapter);
                    adapter.notifyDataSetChanged();
                } else if ("tab2".equals(tabId)) {
                    tab2List.setAdapter(adapter);
                    adapter.notifyDataSetChanged();
                }

                // The day's counts are joined onto every row, so the first row holds them.
                cursor.moveToFirst();
                // If a count column is absent, getColumnIndex returns -1 and getInt throws, which
                // jumps to the catch and leaves the later count fields unchanged.
                fullCountText.setText( String.valueOf( cursor.getInt( cursor.getColumnIndex( "full_cnt" ) ) ) );
                normalCountText.setText( String.valueOf( cursor.getInt( cursor.getColumnIndex( "normal_cnt" ) ) ) );
                overchargeCountText.setText( String.valueOf( cursor.getInt( cursor.getColumnIndex( "overcharge_cnt" ) ) ) );
                overheatCountText.setText( String.valueOf( cursor.getInt( cursor.getColumnIndex( "overheat_cnt" ) ) ) );
                overVoltageCountText.setText( String.valueOf( cursor.getInt( cursor.getColumnIndex( "over_voltage_cnt" ) ) ) );
                coldCountText.setText( String.valueOf( cursor.getInt( cursor.getColumnIndex( "cold_cnt" ) ) ) );
            } else {
                // An empty cursor is neither managed nor shown, so it is closed here.
                if ( cursor != null ) cursor.close();
                // Resetting to zero matters on tab switches, since otherwise the counts from the
                // previously loaded tab would stay on screen.
                fullCountText.setText( "0" );
                normalCountText.setText( "0" );
                overchargeCountText.setText( "0" );
                overheatCountText.setText( "0" );
                overVoltageCountText.setText( "0" );
                coldCountText.setText( "0" );
            }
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
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_charge_log);

        try {
            // Any failure from here to the end of onCreate goes to the empty catch, which leaves
            // the screen partly set up.
            tab1List = (ListView) this.findViewById(R.id.cLoglist);
            tab2List = (ListView) this.findViewById(R.id.cLoglist2);
            tabHost = (TabHost) findViewById(R.id.tabHost);
            fullCountText = (TextView) findViewById(R.id.textView43);
            normalCountText = (TextView) findViewById(R.id.textView44);
            overchargeCountText = (TextView) findViewById(R.id.textView45);
            overVoltageCountText = (TextView) findViewById(R.id.textView47);
            overheatCountText = (TextView) findViewById(R.id.textView46);
            coldCountText = (TextView) findViewById(R.id.textView49);

            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
            LayoutInflater inflater = getLayoutInflater();
            // Passing the list as parent with attachToRoot false gives the header the list's
            // layout params without attaching it. addHeaderView then adds it before any adapter is
            // set, because the first loadLog comes later; older Android versions reject headers
            // added after setAdapter.
            View header = inflater.inflate(R.layout.charge_log_item_header, tab1List, false);

            TextView header1 = (TextView) header.findViewById(R.id.textViewHeader1);
            TextView header2 = (TextView) header.findViewById(R.id.textViewHeader2);
            TextView header3 = (TextView) header.findViewById(R.id.textViewHeader3);
            TextView header4 = (TextView) header.findViewById(R.id.textViewHeader4);
            TextView header5 = (TextView) header.findViewById(R.id.textViewHeader5);

            header1.setText(getResources().getString(R.string.content_txt_75));
            header2.setText(getResources().getString(R.string.content_txt_76));
            header3.setText(getResources().getString(R.string.content_txt_77));
            header4.setText(getResources().getString(R.string.content_txt_78));
            header5.setText(getResources().getString(R.string.content_txt_79));

            tab1List.addHeaderView(header);

            // A view can have only one parent, so the second list needs its own freshly inflated
            // header with the same five titles.
            header = inflater.inflate(R.layout.charge_log_item_header, tab2List, false);

            header1 = (TextView) header.findViewById(R.id.textViewHeader1);
            header2 = (TextView) header.findViewById(R.id.textViewHeader2);
            header3 = (TextView) header.findViewById(R.id.textViewHeader3);
            header4 = (TextView) header.findViewById(R.id.textViewHeader4);
            header5 = (TextView) header.findViewById(R.id.textViewHeader5);

            header1.setText(getResources().getString(R.string.content_txt_75));
            header2.setText(getResources().getString(R.string.content_txt_76));
            header3.setText(getResources().getString(R.string.content_txt_77));
            header4.setText(getResources().getString(R.string.content_txt_78));
            header5.setText(getResources().getString(R.string.content_txt_79));

            tab2List.addHeaderView(header);

            // This is the same database file that MonthChargeLogActivity opens; createTable runs
            // before the first query so there is a table to read.
            database = openOrCreateDatabase( getFilesDir().getPath() + "/batteryChargeLog.db", Context.MODE_PRIVATE, null);
            ChargeHistoryDb.createTable( database );

            // tab1 is loaded explicitly because the change listener is registered only after
            // setCurrentTab(0), so selecting the first tab does not trigger a load.
            loadLog("tab1");

            // setup must come before addTab when the TabHost is obtained with findViewById rather
            // than hosted by a TabActivity.
            tabHost.setup();
            // The spec tags are the ids later passed to loadLog, and setContent shows the matching
            // list when its tab is selected.
            TabHost.TabSpec spec = tabHost.newTabSpec("tab1");
            spec.setContent(R.id.cLoglist);
            spec.setIndicator( getResources().getString(R.string.content_txt_80));
            tabHost.addTab(spec);

            spec = tabHost.newTabSpec("tab2");
            spec.setContent(R.id.cLoglist2);
            spec.setIndicator( getResources().getString(R.string.content_txt_81));
            tabHost.addTab(spec);

            tabHost.getTabWidget().setStripEnabled( false );
            tabHost.getTabWidget().setDescendantFocusability(TabWidget.FOCUS_BLOCK_DESCENDANTS);

            tabHost.setCurrentTab( 0 );

            // The text indicators set above use a layout that contains android.R.id.title, which
            // this loop recolors for each tab.
            for (int i=0; i<tabHost.getTabWidget().getChildCount(); i++) {
                TextView tv = (TextView) tabHost.getTabWidget().getChildAt(i).findViewById(android.R.id.title);
                tv.setTextColor(getResources().getColor(R.color.colorxml_color_28));
            }

            // Every switch to a tab re-queries the database and refreshes the shared counts.
            tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
                @Override
                public void onTabChanged(String tabId) {
                    if ("tab1".equals(tabId)) {
                        loadLog( tabId );
                    } else if ("tab2".equals(tabId)) {
                        loadLog( tabId );
                    }
                }
            });
        } catch (Exception e) {
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // super.onDestroy has already run and the cursor may be closed by now, so isClosed guards
        // against a second close. Only the last cursor from loadLog can be reached here.
        if (cursor != null && !cursor.isClosed()) {
            stopManagingCursor(cursor);
            cursor.close();
        }

        if ( database != null ) {
            database.close();
        }
    }
}
