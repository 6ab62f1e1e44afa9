/*
 * Shows the battery charge log kept in a private SQLite file as two tabbed lists, with an anchored
 * adaptive banner ad below them. onCreate opens the database into a field, makes sure the table
 * exists, fills the first list and then builds the tabs; every tab change calls loadLog with the
 * tab id, which picks both the query and the ListView that receives the result. The database
 * handle and the most recent cursor are shared fields released in onDestroy. Deleting the history
 * goes through a confirmation dialog to resetDatabase, which clears the table on its own
 * connection and restarts the activity.
 */
package galtetia.mypowermanagement;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteCantOpenDatabaseException;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TabHost;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import app.alerts.ChargeHistoryDb;
import app.alerts.PrefsActivity;

public class NewChargeLogActivity extends PrefsActivity  {

    private AdView adView;
    private FrameLayout adContainer;

    ListView listView1;
    ListView listView2;
    SQLiteDatabase database;
    TabHost tabHost;
    SimpleCursorAdapter adapter;
    Cursor cursor = null;

    private void closeActivity() {
        finish();
    }

    /**
     * Returns a banner size whose width is in density-independent pixels. Before layout the
     * container reports a width of 0, so the screen width is used instead. Example: 1080 px at
     * density 2.75 gives 1080 / 2.75 = 392.7, truncated to 392 dp.
     */
    private AdSize getAdSize(FrameLayout adContainer) {
        Display display = this.getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        float density = outMetrics.density;

        float adWidthPixels = adContainer.getWidth();

        if (adWidthPixels == 0) {
            adWidthPixels = outMetrics.widthPixels;
        }

        int adWidth = (int) (adWidthPixels / density);

        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth);
    }

    /**
     * Builds a new AdView on the application context each time; removeAllViews first keeps the
     * container holding only this one ad. The size is set before loadAd is called.
     */
    private void loadAd() {
        adView  = new AdView(getApplicationContext());
        adView.setAdUnitId(getString(R.string.banner_ad_unit_id));

        adContainer.removeAllViews();
        adContainer.addView(adView);

        AdSize adSize = getAdSize(adContainer);
        adView.setAdSize(adSize);

        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);
    }

    public void initAdView() {
        adContainer = findViewById(R.id.ad_view_container);
        // Posting defers loadAd until the container has been laid out, so getAdSize can read its
        // real width rather than 0.
        adContainer.post(new Runnable() {
            @Override
            public void run() {
                loadAd();
            }
        });
    }
    
    /**
     * Opens a second connection to the same file as the database field rather than reusing it.
     * createTable runs before clearAll so that a freshly created file has a table to clear.
     */
    public void resetDatabase() {
        try {
            SQLiteDatabase db = openOrCreateDatabase(getFilesDir().getPath() + "/batteryChargeLog.db", Context.MODE_PRIVATE, null);
            if(db != null) {
                ChargeHistoryDb.createTable(db);
                ChargeHistoryDb.clearAll(db);
                db.close();
            }
        } catch(SQLiteCantOpenDatabaseException dbex) {
        } catch(Exception ex) {
        } finally {
            // 변경 사항을 반영하기 위해 액티비티를 다시 시작
            this.finish();
            // The finally block restarts the activity whether or not opening or clearing
            // succeeded, so the lists are reloaded from the file in either case.
            Intent intent = new Intent(this, NewChargeLogActivity.class);
            this.startActivity(intent);
        }
    }

    /**
     * callFrom is passed to the query and also chooses the target list: "tab1" fills listView1 and
     * "tab2" fills listView2, while any other value builds an adapter that is attached to no list.
     * Nothing happens once the activity is finishing, and any exception is printed and ignored.
     */
    public void loadLog(String callFrom) {
        if (isFinishing())
            return;

        try {

            // The cursor field is overwritten on every call and only the latest one is closed in
            // onDestroy. Earlier cursors rely on startManagingCursor, or were closed here when
            // empty.
            cursor = ChargeHistoryDb.queryDailySummary(database, callFrom);

            if (cursor != null && cursor.getCount() > 0) {
                // Managing the cursor ties its deactivation and closing to the activity lifecycle.
                startManagingCursor(cursor);
                // The desired columns to be bound
                String[] columns = new String[]{"_charge_time", "_end_date", "_note_column1", "_note_column2"};
                // the XML defined views which the data will be bound to
                int[] to = new int[]{R.id.logTextView1, R.id.logTextView2, R.id.logTextView3, R.id.logTextView4};
                // create the adapter using the cursor pointing to the desired data
                //as well as the layout information
                adapter = new SimpleCursorAdapter(this, R.layout.charge_log_item_new, cursor, columns, to);
                // The same adapter field is reassigned on each call, so it always refers to the
                // list that was loaded last.
                if ("tab1".equals(callFrom)) {
                    listView1.setAdapter(adapter);
                    adapter.notifyDataSetChanged();
                } else if ("tab2".equals(callFrom)) {
                    listView2.setAdapter(adapter);
                    adapter.notifyDataSetChanged();
                }
            } else if (cursor != null) {
                // An empty cursor is neither managed nor shown, so it is closed here.
                cursor.close();
            }


        } catch (IllegalStateException ie) {
            ie.printStackTrace();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }
    
    public void onAllDataClicked(View v) {
        final Intent intent = new Intent(this, MonthChargeLogActivity.class);
        startActivity(intent);
    }

    @Override
    public void onBackPressed() {
        closeActivity();
    }

    public void onBtnBackClicked(View view) {
        closeActivity();
    }

    /**
     * The order matters: the database must be open and the table created before loadLog("tab1"),
     * and tabHost.setup() must run before any tab is added. Any exception skips the rest of the
     * setup silently, leaving a partly built screen.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_charge_log_new);

        try{
            this.listView1 = (ListView) this.findViewById(R.id.cLoglist);
            this.listView2 = (ListView) this.findViewById(R.id.cLoglist2);
            this.tabHost = (TabHost) this.findViewById(R.id.tabHost);


            initAdView();

            String dbPath = this.getFilesDir().getPath() + "/batteryChargeLog.db";

            // This handle is used by every later loadLog call and is closed in onDestroy.
            this.database = openOrCreateDatabase(dbPath, Context.MODE_PRIVATE, null);

            ChargeHistoryDb.createTable(this.database);

            loadLog("tab1");

            this.tabHost.setup();
            TabHost.TabSpec spec1 = this.tabHost.newTabSpec("tab1");
            spec1.setContent(R.id.cLoglist);
            spec1.setIndicator(getResources().getString(R.string.content_txt_80));
            this.tabHost.addTab(spec1);
            TabHost.TabSpec spec2 = this.tabHost.newTabSpec("tab2");
            spec2.setContent(R.id.cLoglist2);
            spec2.setIndicator(getResources().getString(R.string.content_txt_81));

            this.tabHost.addTab(spec2);
            this.tabHost.getTabWidget().setStripEnabled(false);
            // Blocking descendant focus keeps focus on the tab strip itself instead of on the
            // views inside each tab.
            tabHost.getTabWidget().setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
            // The change listener is registered only after this call, so selecting tab 0 here
            // loads nothing; that is why the first list is filled explicitly by the
            // loadLog("tab1") call above.
            tabHost.setCurrentTab(0);

            // Recolours the title TextView of each tab indicator.
            for(int i=0;i<tabHost.getTabWidget().getChildCount();i++)
            {
                TextView tv = (TextView) tabHost.getTabWidget().getChildAt(i).findViewById(android.R.id.title);
                tv.setTextColor(getResources().getColor(R.color.colorxml_color_28));
            }

            // Every switch reruns the query for the chosen tab, so a list is refreshed each time
            // it is shown rather than cached.
            this.tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
                @Override
                public void onTabChanged(String tabId) {
                    if ("tab1".equals(tabId)) {
                        loadLog(tabId);
                    } else if ("tab2".equals(tabId)) {
                        loadLog(tabId);
                    }
                }
            });

        } catch (Exception ex) {

        }

    }

    /**
     * Builds a borderless custom dialog: Cancel only dismisses it, while Confirm dismisses it and
     * then wipes the history through resetDatabase.
     */
    public void onDeleteAllHistory(View v) {

        try {
            if (isFinishing())
                return;

            final Dialog questionDialog = new Dialog(this);
            questionDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            questionDialog.setContentView(R.layout.activity_question_dialog);
            if( questionDialog.getWindow() != null){
                questionDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            }


            TextView tvResult = (TextView) questionDialog.findViewById(R.id.txtContent);
            tvResult.setText(getResources().getString(R.string.cont_25));

            Button btnCancel = (Button) questionDialog.findViewById(R.id.buttonCancel);
            btnCancel.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (v.getId() == R.id.buttonCancel) {
                        if (isFinishing())
                            return;
                        if (questionDialog != null && questionDialog.isShowing()) {
                            questionDialog.dismiss();
                        }
                    }
                }
            });

            Button btnConfirm = (Button) questionDialog.findViewById(R.id.buttonConfirm);
            btnConfirm.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (v.getId() == R.id.buttonConfirm) {
                        if (!isFinishing()) {
                            if (questionDialog != null && questionDialog.isShowing()) {
                                questionDialog.dismiss();
                            }
                        }

                        // resetDatabase sits outside the isFinishing check, so the reset runs even
                        // when the dialog is not dismissed.
                        resetDatabase();
                    }
                }
            });

            questionDialog.show();

        } catch (Exception ex) {

        }

    }

    /**
     * The ad is destroyed before super.onDestroy; the cursor is closed only if it is still open,
     * and the database is closed last.
     */
    @Override
    protected void onDestroy() {

        if (adView != null) {
            adView.destroy();
        }
        super.onDestroy();
        if (cursor != null && cursor.isClosed() != true) {
            cursor.close();
        }
        if (this.database != null) {

            database.close();
        }
    }

    /**
     * Opens ChargeLogActivity, the landscape form of the log, on top of this screen.
     */
    public void onLandscapeClicked(View v) {
        final Intent intent = new Intent(this, ChargeLogActivity.class);
        startActivity(intent);
    }

    /**
     * The ad is paused before super.onPause here and resumed after super.onResume in onResume,
     * mirroring the lifecycle order.
     */
    @Override
    public void onPause() {
        if (adView != null) {
            adView.pause();
        }
        super.onPause();

    }

    @Override
    public void onResume() {
        super.onResume();
        if (adView != null) {
            adView.resume();
        }
    }

}
