/*
 * Plays songs from a device song list with MediaPlayer and also lets the user view, reset or pick
 * the alert sound kept in the "PM_PREF" preferences. onCreate wires the views, seek bars and
 * buttons, creates the player with a completion listener that either restarts the song or calls
 * playNext, and starts SongListLoader to fill the list. Tapping a row, next, previous or the end
 * of a song all lead to playSong, which resets, loads, prepares and starts the player and posts
 * progressUpdater. The fields mediaPlayer, playing, playPosition and selectedPosition are shared
 * by the buttons, the seek bar listeners and the completion listener. releasePlayer sets
 * mediaPlayer to null, and playSong builds a new player when it finds null.
 */
package galtetia.mypowermanagement;

import android.app.Dialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import app.alerts.UriChecker;
import app.alerts.LocaleUtil;
import app.alerts.StringUtil;

import app.media.SongListLoader;
import app.media.SongSearchTask;

import sounds.SoundListLoader;

import model.Song;

import model.SoundItem;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

public class MusicActivity extends ListActivity {
    /**
     * Index of the chosen list row; -1 means none yet, so btnPlayClicked ignores taps and playNext
     * moves from -1 to row 0.
     */
    int selectedPosition = -1;
    /**
     * The same raw list object is handed to both SongListLoader and SongSearchTask, so both work
     * on one shared collection.
     */
    private ArrayList songs = new ArrayList();
    MediaPlayer mediaPlayer;
    /**
     * Kept in a field so playSong can attach the same end-of-song behaviour to a player it builds
     * again after a stop.
     */
    MediaPlayer.OnCompletionListener completionListener;
    private Boolean playing = false;
    private boolean shuffle = false;
    /**
     * Starts as "MAIN" but onCreate overwrites it with the "parentview" extra, which is null when
     * absent; the "SETTING".equals checks tolerate that null.
     */
    private String parentView = "MAIN";
    private FrameLayout adContainer;
    private AdView adView;
    private ListView songList;
    /**
     * A value of 1 makes the completion listener restart the current song; any other value moves
     * on through playNext.
     */
    private int repeatMode;
    InputMethodManager inputMethodManager;
    //UI Components
    Button prevButton;
    Button playPauseButton;
    SeekBar progressBar;
    SeekBar volumeBar;
    TextView totalTimeView;
    TextView titleView;
    TextView singerView;

    //Variables
    int playPosition = 0;
    /**
     * Formatted length of the current song, set by playSong and shown after the slash in
     * totalTimeView.
     */
    String totalTime = "";
    /**
     * Created with the activity on the main thread, so progressUpdater runs on the UI thread and
     * may touch views.
     */
    Handler handler = new Handler();
    AudioManager audioManager = null;

    //Updates the progress bar and time text every second
    private Runnable progressUpdater = new Runnable()
    {
        // The repost at the end keeps this loop alive while paused too; only the early return on a
        // null player, or removeCallbacks, ends the chain.
        public void run()
        {
            //Check for mp being null
            if (mediaPlayer == null)
                return;

            //If song is playing then
            if (mediaPlayer.isPlaying())
            {
                //Set position
                playPosition = mediaPlayer.getCurrentPosition();

                //Update progress bar
                progressBar.setProgress(playPosition);

                //Update time left
                String currentTimeStr = formatTime(playPosition);
                // For example, 65000 ms into a 185000 ms song the text reads "01:05 / 03:05".
                totalTimeView.setText(currentTimeStr + " / " + totalTime);
            }

            //Run this again after 1 second
            handler.postDelayed(this, 1000);
        }
    }; //END:PROGRESSUPDATER

    /**
     * Integer division already floors for non-negative times, so the Math.floor calls change
     * nothing. Example: 125000 ms gives minutes 2 and seconds (125000 - 120000) / 1000 = 5,
     * returned as "02:05"; 6000000 ms gives "100:00", since only values below 10 are padded.
     */
    private String formatTime(int time)
    {
        int minutes = (int) Math.floor(time / 60000);
        int seconds = (int) Math.floor((time - (minutes * 60000)) / 1000);

        // Add minute placeholder if required
        String minuteString, secondString;
        if (minutes < 10)
            minuteString = "0" + minutes;
        else
            minuteString = "" + minutes;

        // Add seconds placeholder if required
        if (seconds < 10)
            secondString = "0" + seconds;
        else
            secondString = "" + seconds;

        // Return the formatted time
        return minuteString + ":" + secondString;
    }

    /**
     * Converts the available width from pixels to density-independent units before asking the ad
     * library for an anchored adaptive banner size that fits the current orientation.
     */
    private AdSize getAdSize(FrameLayout adContainerView) {
        // Step 1: 디스플레이의 폭 dp을 결정합니다.
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);
        float density = outMetrics.density;

        // 버그를 방지하기 위해 컨테이너 레이아웃의 폭을 사용합니다.
        float adWidthPixels = adContainerView.getWidth();

        // 아래 폭이 올바른 값을 가져오지 않는 경우, 디스플레이의 폭을 사용합니다.
        if (adWidthPixels == 0) {
            adWidthPixels = outMetrics.widthPixels;
        }

        // Example: a 1080 px wide container at density 2.625 gives 1080 / 2.625 = 411 dp after
        // truncation.
        int adWidth = (int) (adWidthPixels / density);

        // Step 2: 계산된 AdSize에 기반해 적응형 앵커 광고 시퀀스를 요청하세요.
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth);
    }

    /**
     * Builds a two-line label: a fixed first line, and a second line that defaults to
     * content_txt_50. When "isem" is true, the second line is the title of the loaded sound at
     * index "ser". Otherwise, when "asp" is set and the content URI made from it is accessible, it
     * is the stored "asn" name. A failed URI check keeps the default.
     */
    private String getCurrentSongInfo() {
        SharedPreferences prefs = getSharedPreferences("PM_PREF", MODE_PRIVATE);
        String result="";
        result=getResources().getString(R.string.content_txt_49)+"\n"+getResources().getString(R.string.content_txt_50);
        if(prefs.getBoolean("isem", false)){
            SoundItem soundItem=new SoundListLoader(this).load().get(prefs.getInt("ser",0));
            result=getResources().getString(R.string.content_txt_49)+"\n"+soundItem.getTitle();
        }else{
            if(!StringUtil.isEmpty(prefs.getString("asp", ""))){
                try{
                    String path="content://media"+prefs.getString("asp", "");
                    boolean isValidUri = UriChecker.isAccessible(getApplicationContext(), Uri.parse(path));
                    if(isValidUri){
                        result=getResources().getString(R.string.content_txt_49)+"\n"+prefs.getString("asn", "");
                    }
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        }

        return result;
    }


    /**
     * Setting the field to null is what tells playSong to build a fresh player and makes
     * progressUpdater stop its loop.
     */
    private void releasePlayer() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    /**
     * A new AdView is created on each call and the container is emptied first, so only one ad view
     * sits in it. The container is measured before the size is computed, which is why setupAd
     * defers this call.
     */
    private void loadAd() {
        // 광고 크기를 새로 고치려면 요청을 다시 로드합니다.
        adView = new AdView(getApplicationContext());
        adView.setAdUnitId(getString(R.string.banner_ad_unit_id));

        // 컨테이너의 광고 보기를 교체해야 합니다.
        adContainer.removeAllViews();
        adContainer.addView(adView);

        // 적응형 광고 크기를 기반으로 광고 크기를 계산합니다.
        AdSize adSize = getAdSize(adContainer);
        adView.setAdSize(adSize);

        // AdMob 광고를 요청하여 로드하고 있습니다.
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);
    }


    /**
     * Without shuffle the index advances but stops at the last row. With 5 songs and index 4, it
     * stays 4 and the last song plays again. With an empty list, the index becomes -1 and nothing
     * plays. With shuffle, any row 0..n-1 may be chosen, including the current one.
     */
    private void playNext() {
       if (songList != null) {
            int totalSongs = songList.getCount();
            if (!shuffle) {
                if (selectedPosition >= totalSongs - 1) {
                    selectedPosition = totalSongs - 1;
                } else selectedPosition++;
            } else {
                Random random = new Random();
                selectedPosition = random.nextInt(totalSongs);
            }
            if (totalSongs > 0) {
                playSong(selectedPosition);
                songList.smoothScrollToPosition(selectedPosition);
            }
        }
    }

    /**
     * Hands the query to SongSearchTask together with the shared list view and song list; how
     * results reach the list is up to that task.
     */
    private void search(String songText) {
        new SongSearchTask(this, songList, songs).execute(songText);
    }

    /**
     * Chooses the drawable from the playing field; every caller sets playing just before calling,
     * so it matches the argument.
     */
    private void updatePlayButton(boolean isPlaying) {
        if (playing) {
            playPauseButton.setBackgroundResource(R.drawable.pause_btn_selector2);
        } else {
            playPauseButton.setBackgroundResource(R.drawable.play_btn_selector2);
        }
    }


    public void NextClicked(View v) {
        playNext();
    }

    /**
     * Does nothing at row 0 or with no selection. Example: with index 3 in a 10-song list, row 2
     * is played and scrolled into view.
     */
    public void playPrevious() {
        if (songList != null && selectedPosition > 0) {
            int totalSongs = songList.getCount();
            if (selectedPosition > totalSongs) selectedPosition = -1;
            if (selectedPosition > 0 && selectedPosition < totalSongs) selectedPosition--;
            if (totalSongs > 0) {
                playSong(selectedPosition);
                songList.smoothScrollToPosition(selectedPosition);
            }
        }
    }


    /**
     * Opens the system ringtone picker with request code 777, preselecting the stored
     * "ringToneUri"; onActivityResult stores the choice. If no activity can handle the intent, the
     * exception is caught and a guide dialog with cont_24 is shown instead.
     */
    private void pickRingtone() {
        SharedPreferences prefs = getSharedPreferences("PM_PREF", MODE_PRIVATE);

        try {
            Uri currentTone = Uri.parse(prefs.getString("ringToneUri", ""));
            Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
            intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, getResources().getString(R.string.cont_22));//알림음 선택
            intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, false); // 무음 항목을 표시하지 않기
            intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, true); //기본음 항목 표시
            intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE); // 벨소리 목록 표시
            intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, currentTone); //현재 선택되어진 벨소리
            startActivityForResult(intent, 777);
        } catch (Exception e) {
            showGuideDialog(getResources().getString(R.string.info_info_text), getResources().getString(R.string.cont_24));
        }
    }


    /**
     * From API 33 the base context is wrapped by LocaleUtil so resources load in the stored
     * locale; older versions get the context unchanged.
     */
    @Override
    protected void attachBaseContext(Context newBase) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            super.attachBaseContext(LocaleUtil.wrapContext(newBase));
            LocaleUtil.applyStoredLocale(newBase);
        } else {
            super.attachBaseContext(newBase);
        }
    }

    /**
     * Shows which alert sound is in effect: the picked ringtone's title when "isRingTone" is set,
     * otherwise the song or sound from getCurrentSongInfo. Any failure while resolving the
     * ringtone, such as an unparsable or missing entry, falls back to the song info.
     */
    public void btnHelpClicked(View v) {
        if(!this.isFinishing()){
            try{
                SharedPreferences prefs = getSharedPreferences("PM_PREF", Context.MODE_PRIVATE);
                if(!prefs.getBoolean("isRingTone", false)){
                    showConfirmDialog(getCurrentSongInfo());
                }else{
                    Uri ringtoneUri = Uri.parse(prefs.getString("ringToneUri", ""));
                    RingtoneManager ringtoneManager = new RingtoneManager(this);
                    Ringtone ringtone = ringtoneManager.getRingtone(this, ringtoneUri);
                    String ringtoneTitle = ringtone.getTitle(this);
                    showConfirmDialog(getResources().getString(R.string.content_txt_49)+"\n"+ringtoneTitle);
                }
            }catch (Exception e){
                showConfirmDialog(getCurrentSongInfo());
            }
        }
    }

    /**
     * Confirming this dialog clears the stored alert sound settings; see showResetDialog.
     */
    public void btnInitClicked(View v) {
        showResetDialog(getResources().getString(R.string.content_txt_47));
    }


    /**
     * Toggles the player only when one exists and a row is selected. After btnStopClicked the
     * player is null, so the button does nothing until a row is tapped. Pausing saves the position
     * and vibrates for 50 ms; resuming starts and then seeks back to the saved position.
     * Exceptions are dropped silently.
     */
    public void btnPlayClicked(View v) {
        try {
            if (mediaPlayer != null && selectedPosition >= 0) {
                if (playing) {
                    //Pause
                    playPosition = mediaPlayer.getCurrentPosition();
                    mediaPlayer.pause();
                    Vibrator vibrator=(Vibrator)getSystemService( Context.VIBRATOR_SERVICE);
                    vibrator.vibrate(50);
                    playing = false;
                    updatePlayButton(playing);
                } else {
                    //Start playing
                    mediaPlayer.start();
                    mediaPlayer.seekTo(playPosition);
                    playing = true;
                    updatePlayButton(playing);
                }

            }
        } catch (Exception e) {
        }
    }


    /**
     * Posting to the container delays loadAd until the container has been laid out, so getWidth
     * usually returns a real width.
     */
    public void setupAd() {

        // 화면의 크기에 따라 배너 광고의 크기를 결정합니다.
        adContainer = findViewById(R.id.ad_view_container);
        adContainer.post(new Runnable() {
            @Override
            public void run() {
                loadAd();
            }
        });
    }


    /**
     * One-button message dialog. It is skipped while the activity is finishing, so no window is
     * added to a closing activity, and any exception is dropped.
     */
    public void showConfirmDialog(String content) {
        try {
            if(!this.isFinishing()){
                final Dialog dialog = new Dialog(MusicActivity.this);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.dialog_confirm);
                if(dialog.getWindow() != null)
                    dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                TextView txtContent = (TextView)dialog.findViewById(R.id.txtContent);
                txtContent.setText(content);

                Button btnConfirm = (Button)dialog.findViewById(R.id.buttonConfirm);
                btnConfirm.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        switch (v.getId()) {
                            case R.id.buttonConfirm:
                                if(!isFinishing()){
                                    if(dialog != null && dialog.isShowing()){
                                        dialog.dismiss();
                                    }
                                }
                                break;
                        }
                    }
                });
                dialog.show();
            }

        } catch (Exception e) {
        }
    }

    /**
     * Cancel only closes the dialog. Confirm clears "isRingTone", "asp", "asn", "aiu", "isem" and
     * "ser"; commit writes them synchronously before the guide dialog appears. "ringToneUri" is
     * kept, but with "isRingTone" false btnHelpClicked then falls back to getCurrentSongInfo,
     * which shows the default content_txt_50 line.
     */
    public void showResetDialog(String content) {
        try {
            if(!this.isFinishing()){
                final Dialog dialog = new Dialog(MusicActivity.this);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.activity_question_dialog);
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                TextView txtContent = (TextView)dialog.findViewById(R.id.txtContent);
                txtContent.setText(content);

                Button btnCancel = (Button)dialog.findViewById(R.id.buttonCancel);
                btnCancel.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        if (v.getId() == R.id.buttonCancel) {
                            if(!isFinishing()){
                                if(dialog != null && dialog.isShowing()){
                                    dialog.dismiss();
                                }
                            }
                        }
                    }
                });

                Button btnConfirm = (Button)dialog.findViewById(R.id.buttonConfirm);
                btnConfirm.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        switch (v.getId()) {
                            case R.id.buttonConfirm:
                                if(!isFinishing()){
                                    if(dialog != null && dialog.isShowing()){
                                        dialog.dismiss();
                                    }
                                }
                                SharedPreferences prefs = getSharedPreferences("PM_PREF", MODE_PRIVATE);
                                SharedPreferences.Editor editor = prefs.edit();
                                editor.putBoolean("isRingTone", false);
                                editor.putString("asp", "");
                                editor.putString("asn", "");
                                editor.putString("aiu", "");
                                editor.putBoolean("isem", false);
                                editor.putInt("ser", 0);
                                editor.commit();
                                showGuideDialog(getResources().getString(R.string.info_info_text),getResources().getString(R.string.content_txt_48));
                                break;
                        }
                    }
                });
                dialog.show();
            }

        } catch (Exception e) {
        }
    }

    /**
     * Titled message dialog that dismisses itself 3000 ms after it is shown, unless the activity
     * is finishing.
     */
    public void showGuideDialog(String title, String content) {
        try {
            if(!this.isFinishing()){
                final Dialog dialog = new Dialog(MusicActivity.this);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.dialog_guide);
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                TextView txtContent = (TextView) dialog.findViewById(R.id.txt_content);
                final TextView txtTitle = (TextView)dialog.findViewById(R.id.txtTitle);
                txtTitle.setText(title);
                txtContent.setText(content);

                dialog.show();
                Timer timer = new Timer();
                // TimerTask runs on a background thread; a fresh Timer is created for every dialog
                // and cancels itself once its task has run.
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        timer.cancel();
                        if (!isFinishing()) {
                            if ((dialog != null) && dialog.isShowing()) {
                                dialog.dismiss();
                            }
                        }
                    }
                }, 3000); //3
            }

        } catch (Exception e) {

        }

    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only results from the ringtone picker started with code 777 and accepted by the user are
        // handled; a cancel changes nothing.
        if (resultCode == RESULT_OK && requestCode == 777) {
            Uri uri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
            if (uri != null) {
                String ringtone = uri.toString();
                SharedPreferences prefs_info = getSharedPreferences("PM_PREF", MODE_PRIVATE);
                SharedPreferences.Editor editor = prefs_info.edit();
                editor.putString("ringToneUri", ringtone);
                // Setting "isRingTone" and clearing "isem" makes btnHelpClicked report the
                // ringtone instead of a stored sound; "asp" is left as it was. apply writes in the
                // background.
                editor.putBoolean("isRingTone", true);
                editor.putBoolean("isem", false);
                editor.apply();

                // Confirmation dialog with the same layout as showGuideDialog, closed after 2000
                // ms instead of 3000 ms.
                final Dialog dialog = new Dialog(MusicActivity.this);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.dialog_guide);
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                TextView txtContent = (TextView) dialog.findViewById(R.id.txt_content);
                final TextView txtTitle = (TextView) dialog.findViewById(R.id.txtTitle);
                txtTitle.setText(R.string.info_info_text);
                txtContent.setText(R.string.info_song_complete_text);
                dialog.show();
                Timer timer = new Timer();
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        timer.cancel();
                        if (!isFinishing()) {
                            if ((dialog != null) && dialog.isShowing()) {
                                dialog.dismiss();
                            }
                        }
                    }
                }, 2000); //2
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Once the player is null, progressUpdater finds it null on its next run and stops
        // reposting.
        releasePlayer();
        // The result is set before finish(), which hands it to the caller; only when the parent
        // is "SETTING".
        if("SETTING".equals(parentView)){
            setResult(RESULT_OK);
        }
        finish();
    }

    /**
     * Finishes without setting a result; the player is released later in onDestroy.
     */
    public void onBtn2Clicked(View v) {

        finish();
    }

    public void onBtnEffect(View v) {
        Intent effectActivity = new Intent(this, SoundEffectActivity.class);
        startActivity(effectActivity);
    }

    public void onBtnRingTone(View v) {
        pickRingtone();
    }

    /**
     * The search runs when the keyboard sends search, done or next, or when the close button is
     * pressed; close also searches with whatever text is in the field, even empty text. The
     * listener returns false, so the keyboard's default action handling still runs.
     */
    public void onBtnSearch(View v) {
        final Dialog searchDialog = new Dialog(this);
        searchDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        searchDialog.setContentView(R.layout.dialog_search_view);
        if(searchDialog.getWindow() != null)
            searchDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        TextView searchView;
        try{
            // The lookup and cast sit inside the try, so a missing search field only loses the
            // keyboard action and the dialog still opens.
            searchView = (TextView)searchDialog.findViewById(R.id.searchText);
            searchView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView textView, int actionID, KeyEvent keyEvent) {
                    if (actionID == EditorInfo.IME_ACTION_SEARCH || actionID == EditorInfo.IME_ACTION_DONE || actionID == EditorInfo.IME_ACTION_NEXT) {
                        search(searchView.getText().toString());
                        if(inputMethodManager != null) inputMethodManager.hideSoftInputFromWindow(searchView.getWindowToken(), 0);
                        if(!isFinishing()){
                            if(searchDialog != null && searchDialog.isShowing()){
                                searchDialog.dismiss();
                            }
                        }
                    }
                    return false;
                }
            });
        }catch (Exception ignored){}

        Button closeBtn = (Button) searchDialog.findViewById(R.id.btnClose);
        closeBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (v.getId() == R.id.btnClose) {
                    EditText searchView = (EditText)searchDialog.findViewById(R.id.searchText);
                    if(!isFinishing()){
                        if(searchDialog != null && searchDialog.isShowing()){
                            searchDialog.dismiss();
                        }
                    }
                    search(searchView.getText().toString());
                }
            }
        });
        searchDialog.show();
    }


    /**
     * Behaves like onBackPressed: releases the player, sets RESULT_OK only for a "SETTING" parent,
     * then finishes.
     */
    public void onCloseBtnClicked(View v) {
        releasePlayer();
        if("SETTING".equals(parentView)){
            setResult(RESULT_OK);
        }
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_music);

        Intent intent = getIntent();
        if(null != intent){
            parentView = intent.getStringExtra("parentview");
        }

        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        // Fallback range and level used only when the audio service is unavailable.
        int audioMax = 15;
        int currentVolume = 10;
        if (audioManager != null) {
            audioMax = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        }

        playPauseButton = (Button)findViewById(R.id.button3);
        prevButton = (Button)findViewById(R.id.prevSong);
        songList = getListView();
        progressBar = (SeekBar)findViewById(R.id.seekBar);
        progressBar.setThumb(null);
        volumeBar = (SeekBar)findViewById(R.id.seekVolumn);
        totalTimeView = (TextView)findViewById(R.id.totTime);
        // Alpha 0 makes the time label's background fully transparent while keeping its text
        // visible.
        totalTimeView.getBackground().setAlpha(0);
        titleView=(TextView)findViewById(R.id.playGok);
        singerView=(TextView)findViewById(R.id.playSinger);

        try {
            progressBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener(){
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser){
                    playPosition=progress;
                }
                @Override
                public void onStartTrackingTouch(SeekBar seekBar){
                    // Dragging pauses playback; releasing seeks to the dropped position and
                    // restarts only if the player is not already playing.
                    if(mediaPlayer != null){
                        mediaPlayer.pause();
                    }
                }
                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    if(mediaPlayer != null && !mediaPlayer.isPlaying()){
                        mediaPlayer.seekTo(playPosition);
                        mediaPlayer.start();
                        playing = Boolean.TRUE;
                        updatePlayButton(playing);
                    }


                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The bar's range matches the music stream's volume steps, so progress is used directly as
        // the volume index; flag 0 changes the volume without showing the system volume UI.
        volumeBar.setMax(audioMax);
        volumeBar.setProgress(currentVolume);

        volumeBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener(){
            @Override
            public void onProgressChanged(SeekBar arg0, int progress, boolean fromUser) {
                if(audioManager != null){
                    audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, progress, 0);
                }
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        if (songList != null) {
            songList.smoothScrollToPosition(0);
        }


        //Previous button
        prevButton.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v) {
                // Call the method to play the previous song
                playPrevious();
            }
        });


        setupAd();

        // The player is created and given its completion listener before the loader starts, so a
        // row tapped as soon as the list appears finds a ready player.
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnCompletionListener(completionListener = new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer player) {
                if (repeatMode == 1) {
                    mediaPlayer.seekTo(0);
                    mediaPlayer.start();
                } else playNext();
            }
        });

        // The loader gets the list view and the shared song list; this subclass only adds the
        // empty-list check after the loader's own onPostExecute.
        SongListLoader loader = new SongListLoader(this, songList, songs) {
            // The list is checked when the scan ends, so the main thread never waits for it.
            @Override
            protected void onPostExecute(List<Song> songList) {
                super.onPostExecute(songList);
                if (songList == null || songList.size() < 1) {
                    // With no songs found, the ringtone picker opens, so the user can still pick
                    // an alert sound.
                    pickRingtone();
                }
            }
        };
        loader.execute();
    }


    @Override
    protected void onDestroy() {
        // Destroys the ad view, releases the player and removes pending progress updates so
        // nothing runs against a destroyed activity.
        if (adView != null) {
            adView.destroy();
        }

        releasePlayer();
        handler.removeCallbacks(progressUpdater);
        super.onDestroy();
    }

    /**
     * Stores the tapped row so next and previous move from it, fades the row from 0.3 to full
     * opacity over 4000 ms, then plays it.
     */
    @Override
    protected void onListItemClick(ListView l, View v, int index, long id) {
        selectedPosition = index;
        Animation blinkAnimation = new AlphaAnimation(0.3F, 1);
        blinkAnimation.setDuration(4000);
        v.startAnimation(blinkAnimation);
        playSong(index);
    }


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

    public void btnStopClicked(View v) {
        //Stop playback
        handler.removeCallbacks(progressUpdater);
        // After this the player is null, so the play button does nothing until a new row is
        // tapped, which makes playSong build a new player.
        releasePlayer();
    }

    public void playSong(int index) {
        try {
            // The song comes from the list adapter, so the index refers to what is displayed,
            // including filtered search results.
            Song playSong = (Song)songList.getAdapter().getItem(index);

            if (mediaPlayer == null) {
                mediaPlayer = new MediaPlayer();
                // A player made again after stop moves on at its end as the one made in onCreate.
                mediaPlayer.setOnCompletionListener(completionListener);
            }

            //Reset the player before loading a new song
            mediaPlayer.reset();

            try {
                // From API 28 the song is opened through a content URI; older versions use the
                // file path and fall back to the content URI if that fails.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    mediaPlayer.setDataSource(this, Uri.parse("content://media" + playSong.getSongUri().getPath()));
                } else {
                    mediaPlayer.setDataSource(playSong.getDataPath());
                }
            } catch (Exception e) {
                mediaPlayer.setDataSource(this, Uri.parse("content://media" + playSong.getSongUri().getPath()));
            }

            //Load media player
            mediaPlayer.prepare();

            //Start playing
            mediaPlayer.start();

            //Update the Boolean flag
            playing = Boolean.TRUE;

            //Update the button on the ImageButton
            playPauseButton.setBackgroundResource(R.drawable.pause_btn_selector2);

            titleView.setText(playSong.getTitle());
            String singer = playSong.getArtist();
            String sing;
            // Names longer than 16 characters become the first 15 plus "...": a 20-character
            // artist name shows as 18 characters, while exactly 16 are kept whole.
            if (singer.length() > 16) {
                sing = singer.substring(0, 15) + "...";
            } else {
                sing = singer;
            }

            singerView.setText(sing);
            // Duration is in milliseconds, the same unit used for the progress bar's maximum and
            // for playPosition.
            totalTime = formatTime(mediaPlayer.getDuration());

            //Set the maximum value to SeekBar
            progressBar.setMax(mediaPlayer.getDuration());

            // The first progress update comes 800 ms after the start; progressUpdater then repeats
            // every 1000 ms. Any exception in this method is printed and leaves the display
            // unchanged.
            handler.postDelayed(progressUpdater, 800);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }


}
