/*
 * Lets the user pick how battery-health cautions behave from a radio group. It stores the checked
 * button's position as "nBatteryStatusCautionAlert" in PM_PREF and shows the stored choice on
 * open. Below Android 13, BatteryStatusAlertActivity sends position 0 to its notification-only
 * path. Leaving by back or the on-screen back button returns RESULT_OK.
 */
package galtetia.mypowermanagement;

import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.core.content.ContextCompat;

import app.alerts.PrefsActivity;

public class CautionActivity extends PrefsActivity {
    RadioGroup alertRadioGroup;

    @Override
    public void onBackPressed() {
        finishWithResult();
    }

    public void onBtnBackClicked(View v) {
        finishWithResult();
    }
    /**
     * The result is set before finish(), which hands it to the caller.
     */
    private void finishWithResult(){
        setResult(RESULT_OK);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_caution);
        alertRadioGroup = findViewById(R.id.radioGroup);
        RadioButton optionOne = findViewById(R.id.radioBtn1);
        RadioButton optionDefault = findViewById(R.id.radioBtn2);
        RadioButton muteButton = findViewById(R.id.radioBtn3);

        optionOne.setButtonTintList(ColorStateList.valueOf(ContextCompat.getColor(this,R.color.colorxml_color_49)));
        optionDefault.setButtonTintList(ColorStateList.valueOf(ContextCompat.getColor(this,R.color.colorxml_color_49)));
        muteButton.setButtonTintList(ColorStateList.valueOf(ContextCompat.getColor(this,R.color.colorxml_color_49)));
        // Runs before the listener is attached, so checking the saved button does not save it
        // again.
        loadSavedChoice();
        alertRadioGroup.setOnCheckedChangeListener((group, checkedId) -> {
            // 선택된 라디오 버튼의 위치를 저장
            RadioButton curRadioButton = group.findViewById(checkedId);
            // The position among the group's children is saved, not the view id, so reordering the
            // layout changes what stored values mean.
            int index = group.indexOfChild(curRadioButton);
            saveChoice(index);
        });
    }
    /** 선택한 라디오버튼 위치 저장 **/
    public void saveChoice(int choice){
        SharedPreferences prefs = getSharedPreferences("PM_PREF", MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("nBatteryStatusCautionAlert",choice);
        // apply() makes the value visible to readers in this process at once and writes it to disk
        // later.
        editor.apply();
    }
    /** 저장된 선택 정보 표시 **/
    public void loadSavedChoice(){
        SharedPreferences prefs = getSharedPreferences("PM_PREF",MODE_PRIVATE);
        // Default 0 checks the first child. The cast expects a RadioButton at that position, and
        // an index past the last child gives null and throws.
        int  savedChoice = prefs.getInt("nBatteryStatusCautionAlert",0);
        ((RadioButton)(alertRadioGroup.getChildAt(savedChoice))).setChecked(true);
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
    protected void onDestroy() {
        super.onDestroy();
    }
}
