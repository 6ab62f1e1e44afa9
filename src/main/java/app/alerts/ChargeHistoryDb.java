/*
 * Keeps a SQLite log of charging sessions in one table and reads it back for display. A session's
 * start time and battery level are held in the PM_PREF preferences under logStartDt and
 * logStartRate. saveChargeRecord turns these into a finished row and clears the start time, while
 * insertChargeRecord writes a row and leaves the start time in place. Dates are stored as
 * "yyyy-MM-dd HH:mm:ss" text, so plain string comparison in the deletes and day filters orders
 * them by time. createTable must have run on the database before any other method, since the
 * others assume the table exists.
 */
package app.alerts;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public abstract class ChargeHistoryDb {

    /**
     * Can run on every open because of "if not exists"; a null database is skipped and SQL errors
     * are only printed.
     */
    public static void createTable(SQLiteDatabase pMyDB) {
        try {
            if (pMyDB != null) {
                // _type holds a code of up to three characters; the daily queries count FU, NO,
                // OC, OH, OV and CO, and both insert methods write OC for long sessions.
                String sSqlCreateTB_CHARGE_HISTORY = "CREATE TABLE if not exists TB_CHARGE_HISTORY ("
                        + "_id integer PRIMARY KEY autoincrement,"
                        + "_start_date VARCHAR(20),"
                        + "_end_date VARCHAR(20),"
                        + "_charge_time integer,"
                        + "_type VARCHAR(3),"
                        + "_note_column1 VARCHAR(10),"
                        + "_note_column2 VARCHAR(20),"
                        + "_note_column3 VARCHAR(30),"
                        + "_int_column1 integer,"
                        + "_int_column2 integer,"
                        + "_int_column3 integer,"
                        + "_etc VARCHAR(100)"
                        + ");";
                pMyDB.execSQL(sSqlCreateTB_CHARGE_HISTORY);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Keeps only sessions that started yesterday or today, because the cutoff is yesterday at
     * midnight. The text comparison works because the stored format runs from year down to second.
     * Unlike createTable, this has no null check on the database.
     */
    public static void deleteOldRecords(SQLiteDatabase pMyDB) {
        Calendar today = Calendar.getInstance();
        today.add(Calendar.DATE, -1);

        pMyDB.execSQL("DELETE FROM TB_CHARGE_HISTORY WHERE _start_date <'"
                + new SimpleDateFormat("yyyy-MM-dd").format(today.getTime())
                + " 00:00:00'");
    }

    public static void saveChargeRecord(SQLiteDatabase pMyDB, Context aContext, String level, String intentAction, String batteryType) {
        if (pMyDB != null) {
            SharedPreferences prefs = aContext.getSharedPreferences("PM_PREF", Context.MODE_PRIVATE);
            String logStartDt = prefs.getString("logStartDt", "");
            String logStartRate = prefs.getString("logStartRate", "0");
            // Both parses run before the try, so a non-numeric level or stored rate throws out of
            // the method. Example: a stored rate of 40 and a level of 85 give "+45", a level of 30
            // gives "-10", and no change gives "0" with no sign.
            int chargerateVar = Integer.parseInt(level) - Integer.parseInt(logStartRate);
            String chargerateVarStr = (chargerateVar <= 0 ? String.valueOf(chargerateVar) : "+" + String.valueOf(chargerateVar));
            try {
                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                // With no stored start time, nothing is written and the preferences are left as
                // they are.
                if (logStartDt.isEmpty() == false) {
                    Date d1 = dateFormat.parse(logStartDt);
                    Date d2 = dateFormat.parse(DateUtil.formatNow("yyyy-MM-dd HH:mm:ss"));
                    // Minutes are truncated, so a session shorter than one minute gives 0 and is
                    // not inserted, though the start time is still cleared below.
                    long intervalMinutes = (d2.getTime() - d1.getTime()) / 1000 / 60;
                    if (intervalMinutes > 0) {
                        // Integer division makes this true from 600 minutes on: 610 / 60 = 10
                        // marks the row OC, while 599 / 60 = 9 keeps the given type.
                        if (intervalMinutes > 0 && intervalMinutes / 60 > 9) {
                            batteryType = "OC";
                        }
                        // _etc gets the final level, _note_column1 the range such as "40%  →
                        // 85%", and _note_column2 the signed change.
                        String sSqlInsertHistory = "INSERT INTO TB_CHARGE_HISTORY"
                                + "(_start_date, _end_date, _charge_time, _type, _etc, _note_column1, _note_column2)"
                                + " VALUES('" + logStartDt + "','" + DateUtil.formatNow("yyyy-MM-dd HH:mm:ss") + "'," + intervalMinutes + ",'" + batteryType + "','" + level + "%','" + logStartRate + "%  →  " + level + "%','" + chargerateVarStr + "%')";
                        pMyDB.execSQL(sSqlInsertHistory);
                    }

                    // 충전 시작 시각 초기화
                    SharedPreferences.Editor prefsEditor = prefs.edit();
                    // Clearing the start makes a repeated call with no new start write nothing. If
                    // a parse above failed, this step is skipped and the old start remains.
                    prefsEditor.putString("logStartDt", "");
                    prefsEditor.apply();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Unlike saveChargeRecord, this writes a row on every call whose dates parse, and it leaves
     * logStartDt in place.
     */
    public static void insertChargeRecord(SQLiteDatabase pMyDB, Context aContext, String level, String intentAction, String batteryType) {
        if (pMyDB != null) {
            SharedPreferences prefs = aContext.getSharedPreferences("PM_PREF", Context.MODE_PRIVATE);
            String logStartDt = prefs.getString("logStartDt", "");
            prefs.getString("logStartRate", "0");
            try {
                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                // A missing start time counts as now, so the record is still written with no
                // charge time.
                Date d1 = dateFormat.parse(logStartDt.isEmpty() ? DateUtil.formatNow("yyyy-MM-dd HH:mm:ss") : logStartDt);

                Date d2 = dateFormat.parse(DateUtil.formatNow("yyyy-MM-dd HH:mm:ss"));
                // The same 600-minute rule for OC applies as in saveChargeRecord.
                long intervalMinutes = (d2.getTime() - d1.getTime()) / 1000 / 60;
                if (intervalMinutes > 0 && intervalMinutes / 60 > 9) {
                    batteryType = "OC";
                }

                // For an action other than "CHARGE", the start date is now, yet the charge time
                // above still comes from the stored start. For "CHARGE", an empty stored start is
                // written as an empty start date. Only "CHARGE" rows get a % after the level in
                // _etc.
                String sSqlInsertHistory = "INSERT INTO TB_CHARGE_HISTORY"
                        + "(_start_date, _end_date, _charge_time, _type, _etc)"
                        + " VALUES('" + (!"CHARGE".equals(intentAction) ? DateUtil.formatNow("yyyy-MM-dd HH:mm:ss") : logStartDt) + "','"
                        + DateUtil.formatNow("yyyy-MM-dd HH:mm:ss") + "',"
                        + intervalMinutes + ",'"
                        + batteryType + "','"
                        + ("CHARGE".equals(intentAction) ? level + "%'" : level + "'")
                        + ")";

                pMyDB.execSQL(sSqlInsertHistory);

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns every row, newest first by _id; the caller owns the cursor and must close it.
     */
    public static Cursor queryHistory(SQLiteDatabase pMyDB, String tab) {
        String selectedDate = "";
        if ("tab1".equals(tab)) {
            selectedDate = DateUtil.formatNow("yyyy-MM-dd");
        } else if ("tab2".equals(tab)) {
            Calendar yesterday = Calendar.getInstance();
            yesterday.add(Calendar.DATE, -1);
            try {
                selectedDate = new SimpleDateFormat("yyyy-MM-dd").format(yesterday.getTime());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        String sSelectSql = "SELECT _id, _start_date, _end_date, _charge_time, _etc ,_note_column1 ,_note_column2 FROM TB_CHARGE_HISTORY " +
                "ORDER BY _id DESC";

        return pMyDB.rawQuery(sSelectSql, null);
    }

    /**
     * tab1 selects today and tab2 yesterday. Any other tab leaves the date empty, so both bounds
     * start with a space and match no stored start date. The 23:59:59 bound is inclusive, which
     * covers the whole day at one-second precision.
     */
    public static Cursor queryDailySummary(SQLiteDatabase pMyDB, String tab) {
        String selectedDate = "";
        if ("tab1".equals(tab)) {
            selectedDate = DateUtil.formatNow("yyyy-MM-dd");
        } else if ("tab2".equals(tab)) {
            Calendar yesterday = Calendar.getInstance();
            yesterday.add(Calendar.DATE, -1);
            try {
                selectedDate = new SimpleDateFormat("yyyy-MM-dd").format(yesterday.getTime());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // The day's rows are cross-joined with six one-row counts, so each row carries full_cnt
        // through cold_cnt. A day with no rows yields an empty cursor, counts included.
        String sSelectSql = "SELECT * " +
                "FROM ( " +
                "SELECT _id, _start_date, _end_date, _charge_time, _etc ,_note_column1 ,_note_column2 " +
                "FROM TB_CHARGE_HISTORY " +
                "WHERE _start_date >='" + selectedDate + " 00:00:00' " +
                "AND _start_date <='" + selectedDate + " 23:59:59' " +
                ")," +
                "(SELECT COUNT(1) AS full_cnt FROM TB_CHARGE_HISTORY WHERE _start_date >='" + selectedDate + " 00:00:00' AND _start_date <='" + selectedDate + " 23:59:59' AND _type = 'FU')," +
                "(SELECT COUNT(1) AS normal_cnt FROM TB_CHARGE_HISTORY WHERE _start_date >='" + selectedDate + " 00:00:00' AND _start_date <='" + selectedDate + " 23:59:59' AND _type = 'NO')," +
                "(SELECT COUNT(1) AS overcharge_cnt FROM TB_CHARGE_HISTORY WHERE _start_date >='" + selectedDate + " 00:00:00' AND _start_date <='" + selectedDate + " 23:59:59' AND _type = 'OC')," +
                "(SELECT COUNT(1) AS overheat_cnt FROM TB_CHARGE_HISTORY WHERE _start_date >='" + selectedDate + " 00:00:00' AND _start_date <='" + selectedDate + " 23:59:59' AND _type = 'OH')," +
                "(SELECT COUNT(1) AS over_voltage_cnt FROM TB_CHARGE_HISTORY WHERE _start_date >='" + selectedDate + " 00:00:00' AND _start_date <='" + selectedDate + " 23:59:59' AND _type = 'OV')," +
                "(SELECT COUNT(1) AS cold_cnt FROM TB_CHARGE_HISTORY WHERE _start_date >='" + selectedDate + " 00:00:00' AND _start_date <='" + selectedDate + " 23:59:59' AND _type = 'CO') " +
                "ORDER BY _id DESC";
        return pMyDB.rawQuery(sSelectSql, null);
    }

    /**
     * Uses the same day choice and counts as queryDailySummary, without the two note columns.
     */
    public static Cursor queryDailyStatistics(SQLiteDatabase pMyDB, String tab) {
        String selectedDate = "";
        if ("tab1".equals(tab)) {
            selectedDate = DateUtil.formatNow("yyyy-MM-dd");
        } else if ("tab2".equals(tab)) {
            Calendar yesterday = Calendar.getInstance();
            yesterday.add(Calendar.DATE, -1);
            try {
                selectedDate = new SimpleDateFormat("yyyy-MM-dd").format(yesterday.getTime());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        String sSelectSql = "SELECT * " +
                "FROM ( " +
                "SELECT _id, _start_date, _end_date, _charge_time, _etc  " +
                "FROM TB_CHARGE_HISTORY " +
                "WHERE _start_date >='" + selectedDate + " 00:00:00' " +
                "AND _start_date <='" + selectedDate + " 23:59:59' " +
                ")," +
                "(SELECT COUNT(1) AS full_cnt FROM TB_CHARGE_HISTORY WHERE _start_date >='" + selectedDate + " 00:00:00' AND _start_date <='" + selectedDate + " 23:59:59' AND _type = 'FU')," +
                "(SELECT COUNT(1) AS normal_cnt FROM TB_CHARGE_HISTORY WHERE _start_date >='" + selectedDate + " 00:00:00' AND _start_date <='" + selectedDate + " 23:59:59' AND _type = 'NO')," +
                "(SELECT COUNT(1) AS overcharge_cnt FROM TB_CHARGE_HISTORY WHERE _start_date >='" + selectedDate + " 00:00:00' AND _start_date <='" + selectedDate + " 23:59:59' AND _type = 'OC')," +
                "(SELECT COUNT(1) AS overheat_cnt FROM TB_CHARGE_HISTORY WHERE _start_date >='" + selectedDate + " 00:00:00' AND _start_date <='" + selectedDate + " 23:59:59' AND _type = 'OH')," +
                "(SELECT COUNT(1) AS over_voltage_cnt FROM TB_CHARGE_HISTORY WHERE _start_date >='" + selectedDate + " 00:00:00' AND _start_date <='" + selectedDate + " 23:59:59' AND _type = 'OV')," +
                "(SELECT COUNT(1) AS cold_cnt FROM TB_CHARGE_HISTORY WHERE _start_date >='" + selectedDate + " 00:00:00' AND _start_date <='" + selectedDate + " 23:59:59' AND _type = 'CO') " +
                "ORDER BY _id DESC";
        return pMyDB.rawQuery(sSelectSql, null);
    }

    public static void clearAll(SQLiteDatabase pMyDB) {
        // Removes all rows. With AUTOINCREMENT, SQLite keeps the highest used _id, so new rows
        // continue numbering after it.
        String sSqlDeleteALL0 = "DELETE FROM TB_CHARGE_HISTORY";
        pMyDB.execSQL(sSqlDeleteALL0);

    }
}
