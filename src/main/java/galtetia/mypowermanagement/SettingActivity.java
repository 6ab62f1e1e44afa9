/*
 * Wires each settings control to its "PM_PREF" key and keeps the two in step. onCreate attaches
 * listeners that write a value as soon as the user changes it, through the inherited
 * setBooleanPref, setIntPref and setStringPref. loadSettings, run from every onResume, pushes the
 * stored values back into the controls. Quiet-hour times go through a TimePickerDialog, and the
 * power-off tone through the system ringtone picker, whose answer returns to onActivityResult
 * under request 888. The remaining buttons open the other settings screens under request 100.
 */
package galtetia.mypowermanagement;

import android.app.TimePickerDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import app.alerts.StringUtil;
import galtetia.mypowermanagement.common.BaseActivity;

import java.util.Locale;

/**
 * Settings screen: one control per alert setting of "PM_PREF", saved on every change with the
 * type and default its readers use, and buttons that open the other settings screens.
 */
public class SettingActivity extends BaseActivity {
    /**
     * Parallel to CHECK_KEYS: index i here and index i there name the same checkbox, so both
     * arrays must keep the same length and order, because onCreate and loadSettings index them
     * with one counter.
     */
    private static final int[] CHECK_IDS = { R.id.chkAutoExec, R.id.chkCableOn, R.id.chkNormalCharging,
            R.id.chkSilentMode, R.id.chkRepeat, R.id.chkNotificationMode, R.id.chkPickupMode,
            R.id.chkTemperature, R.id.chkSndCnn, R.id.chkPowerOff };
    /**
     * Every key here is read back with default false, so a key never written shows as unchecked.
     */
    private static final String[] CHECK_KEYS = { "autoExecMode", "cableOn", "nrelCharging",
            "nSilentMode", "nIsRepeat", "nNotificationMode", "nPickupMode",
            "nIsTm", "nSndCnn", "powOff" };
    /**
     * BAR_IDS, BAR_TEXT_IDS, BAR_KEYS and BAR_DEFAULTS are parallel by index: the bar, its number
     * label, its key and the value shown while the key is missing. For example, with no "nVolume"
     * stored, bar 1 and its label show 9.
     */
    private static final int[] BAR_IDS = { R.id.barBatteryLevel, R.id.barVolume, R.id.barTempLow, R.id.barTempHigh };
    private static final int[] BAR_TEXT_IDS = { R.id.txtBatteryLevel, R.id.txtVolume, R.id.txtTempLow, R.id.txtTempHigh };
    private static final String[] BAR_KEYS = { "nBatteryLevel", "nVolume", "ntl", "ntm" };
    private static final int[] BAR_DEFAULTS = { 100, 9, 19, 35 };

    /**
     * Set in onCreate before any listener is attached, so every listener and loadSettings can use
     * it.
     */
    SharedPreferences prefs;
    RadioGroup alertModeGroup, vibrateGroup;
    Button startTimeButton, endTimeButton;
    TextView powerOffToneText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
        prefs = getSharedPreferences("PM_PREF", MODE_PRIVATE);

        alertModeGroup = findViewById(R.id.rgAlertMode);
        vibrateGroup = findViewById(R.id.rgVibrate);
        startTimeButton = findViewById(R.id.btnStartTime);
        endTimeButton = findViewById(R.id.btnEndTime);
        powerOffToneText = findViewById(R.id.txtPowerOffTone);

        // key is copied into a final local on each pass so that each listener keeps its own key
        // and not the loop index.
        for (int i = 0; i < CHECK_IDS.length; i++) {
            final String key = CHECK_KEYS[i];
            // A click listener, so restoring the state in onResume saves nothing.
            findViewById(CHECK_IDS[i]).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setBooleanPref(key, ((CompoundButton) v).isChecked());
                }
            });
        }
        for (int i = 0; i < BAR_IDS.length; i++) {
            final String key = BAR_KEYS[i];
            // Looked up once per bar here, so the listener updates the label without another view
            // search.
            final TextView valueText = findViewById(BAR_TEXT_IDS[i]);
            ((SeekBar) findViewById(BAR_IDS[i])).setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // The label follows every change, including the setProgress calls made by
                    // loadSettings.
                    valueText.setText(String.valueOf(progress));
                    // Only user drags are saved. The restore in loadSettings therefore writes
                    // nothing back.
                    if (fromUser) {
                        setIntPref(key, progress);
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
        }
        // The saved value is the position of the checked button in its group.
        alertModeGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // indexOfChild turns the checked button into its position in the group, so the
                // third button saves 2. The setChecked calls in loadSettings also land here and
                // rewrite the index they were just restored from.
                setIntPref("nAlertMode", group.indexOfChild(group.findViewById(checkedId)));
            }
        });
        vibrateGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // The saved position 0 to 4 picks one of the five VibrationPatterns slots.
                setIntPref("nVibrateVal", group.indexOfChild(group.findViewById(checkedId)));
            }
        });
    }

    /**
     * The other settings screens set their result after finish(), so the state is read again
     * whenever this screen comes back to the front.
     */
    @Override
    public void onResume() {
        super.onResume();
        loadSettings();
    }

    /**
     * Reads each key with the same default its control uses and sets the controls from those
     * values.
     */
    public void loadSettings() {
        for (int i = 0; i < CHECK_IDS.length; i++) {
            ((CompoundButton) findViewById(CHECK_IDS[i])).setChecked(prefs.getBoolean(CHECK_KEYS[i], false));
        }
        for (int i = 0; i < BAR_IDS.length; i++) {
            // The per-bar default applies only when the key is absent; a stored 0 stays 0.
            int value = prefs.getInt(BAR_KEYS[i], BAR_DEFAULTS[i]);
            ((SeekBar) findViewById(BAR_IDS[i])).setProgress(value);
            ((TextView) findViewById(BAR_TEXT_IDS[i])).setText(String.valueOf(value));
        }
        ((RadioButton) alertModeGroup.getChildAt(prefs.getInt("nAlertMode", 0))).setChecked(true);
        ((RadioButton) vibrateGroup.getChildAt(prefs.getInt("nVibrateVal", 0))).setChecked(true);
        // These defaults must match the ones in onTimeClicked, or the button would show a
        // different time from the one the picker opens at.
        startTimeButton.setText(prefs.getString("nStartTime", "23:00"));
        endTimeButton.setText(prefs.getString("nEndTime", "08:00"));
        powerOffToneText.setText(getPowerOffToneTitle());
    }

    /**
     * Shows "Default sound" while "pfrt" is missing or empty, and otherwise the ringtone's title.
     */
    private String getPowerOffToneTitle() {
        String tone = prefs.getString("pfrt", "");
        if (StringUtil.isEmpty(tone)) {
            return "Default sound";
        }
        // If the lookup throws, including when getRingtone returns no ringtone and getTitle is
        // then called on null, the stored URI string itself is shown.
        try {
            Ringtone ringtone = RingtoneManager.getRingtone(this, Uri.parse(tone));
            return ringtone.getTitle(this);
        } catch (Exception e) {
            return tone;
        }
    }

    /** Quiet hours are saved as "HH:mm", the form the alert screens split at ':'. */
    public void onTimeClicked(View v) {
        // Any clicked view other than the start button is taken as the end-time button.
        final String key = v.getId() == R.id.btnStartTime ? "nStartTime" : "nEndTime";
        final Button timeButton = (Button) v;
        // "23:00" splits into "23" and "00", and the dialog opens at hour 23 and minute 0.
        String[] time = prefs.getString(key, v.getId() == R.id.btnStartTime ? "23:00" : "08:00").split(":");
        new TimePickerDialog(this, new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(android.widget.TimePicker view, int hourOfDay, int minute) {
                // Zero-padded with Locale.US digits, so 7 and 5 become "07:05", which splits and
                // parses the same way on the next open.
                String value = String.format(Locale.US, "%02d:%02d", hourOfDay, minute);
                setStringPref(key, value);
                timeButton.setText(value);
            }
        }, Integer.parseInt(time[0]), Integer.parseInt(time[1]), true).show();
    }

    /**
     * The picker lists ringtone-type sounds, shows a default entry and hides the silent entry.
     */
    public void onPowerOffToneClicked(View v) {
        Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, getResources().getString(R.string.cont_22));
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, false);
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, true);
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        // The stored tone is preselected. With nothing stored, the empty string parses to an empty
        // URI.
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, Uri.parse(prefs.getString("pfrt", "")));
        // 888 is the code onActivityResult matches.
        startActivityForResult(intent, 888);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results for request 100 from onScreenClicked are ignored here. Cancelled or empty
        // results leave "pfrt" as it was.
        if (requestCode == 888 && resultCode == RESULT_OK && data != null) {
            Uri uri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
            if (uri != null) {
                // The label is refreshed right after saving, so the new title shows without
                // waiting for onResume.
                prefs.edit().putString("pfrt", uri.toString()).commit();
                powerOffToneText.setText(getPowerOffToneTitle());
            }
        }
    }

    /** Shows the charge-complete alert as it would appear at the set level. */
    public void onPreviewClicked(View v) {
        Intent intent = new Intent(this, CompleteActivity.class);
        intent.putExtra("action", "fulled");
        // Uses the same default of 100 as the battery-level bar, so the preview matches what the
        // bar shows.
        intent.putExtra("ratio", prefs.getInt("nBatteryLevel", 100));
        intent.putExtra("preview", true);
        startActivity(intent);
    }

    public void onScreenClicked(View v) {
        Intent intent;
        // A button with no case of its own falls to default and opens LanguageActivity.
        switch (v.getId()) {
            case R.id.btnSound:
                intent = new Intent(this, SoundEffectActivity.class);
                // Only the sound and music screens are told that this screen opened them.
                intent.putExtra("parentview", "SETTING");
                break;
            case R.id.btnMusic:
                intent = new Intent(this, MusicActivity.class);
                intent.putExtra("parentview", "SETTING");
                break;
            case R.id.btnTts:
                intent = new Intent(this, TTSActivity.class);
                break;
            case R.id.btnCaution:
                intent = new Intent(this, CautionActivity.class);
                break;
            case R.id.btnTrickle:
                intent = new Intent(this, TrickleActivity.class);
                break;
            case R.id.btnNoti:
                intent = new Intent(this, NotiActivity.class);
                break;
            case R.id.btnTheme:
                // ThemeActivity opens this screen again on its way back, so it shows the new theme.
                startActivity(new Intent(this, ThemeActivity.class));
                finish();
                // The return skips startActivityForResult, because this screen finishes instead of
                // waiting for a result.
                return;
            default:
                intent = new Intent(this, LanguageActivity.class);
                break;
        }
        // Request 100 has no handler in onActivityResult; changes made on those screens appear
        // through loadSettings in onResume.
        startActivityForResult(intent, 100);
    }

    public void onBtnBackClicked(View v) {
        finish();
    }
}
