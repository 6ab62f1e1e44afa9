/*
 * Drives the settings screens end to end under Robolectric. Screens are built through setup and
 * their controls are clicked or checked. Each test then asserts on what "PM_PREF" holds or on the
 * next intent the activity shadow recorded. A create listener collects every MediaPlayer, so
 * assertPreviewPlays can find one whose data source matches a sound after opening CompleteActivity
 * from the settings preview button. Songs are inserted through the content resolver and loaded by
 * background tasks, so the helpers poll with short sleeps while idling the main looper. tearDown
 * dismisses dialogs that are still open and resets the locale.
 */
package galtetia.mypowermanagement;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.TypedValue;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;

import org.robolectric.RuntimeEnvironment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.alerts.LocaleUtil;
import app.alerts.PrefsActivity;
import galtetia.mypowermanagement.common.task.SongLoadTask;
import model.SoundItem;
import sounds.SoundListLoader;

/** The settings jobs, driven from the home screen and the screens' own controls. */
@RunWith(RobolectricTestRunner.class)
public class SettingsScreensTest {
    /**
     * Created per test instance from the application Robolectric prepared for that test.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    private SharedPreferences prefs;

    /**
     * Filled by the create listener; only assertPreviewPlays clears it, so it collects players
     * from every screen a test opens.
     */
    private final List<MediaPlayer> players = new ArrayList<>();

    @Before
    public void setUp() {
        prefs = context.getSharedPreferences("PM_PREF", Context.MODE_PRIVATE);
        // Gives every data source a 3000 ms length, so setDataSource finds media info for any URI
        // the screens pass.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
    }

    /** Opens the charge-complete preview from the settings screen; the alert must load the given sound. */
    private void assertPreviewPlays(Uri sound) {
        // Cleared first, so only players created by this preview can match.
        players.clear();
        SettingActivity settings = open(SettingActivity.class, new Intent(context, SettingActivity.class));
        open(CompleteActivity.class, clickAndNext(settings, R.id.btnPreview));
        // Converted the same way the shadow records sources, so equals compares like with like.
        DataSource expected = DataSource.toDataSource(context, sound);
        for (MediaPlayer player : players) {
            // Any matching player passes, not only the last one created.
            if (expected.equals(shadowOf(player).getDataSource())) return;
        }
        throw new AssertionError("the alert did not load " + sound);
    }

    @After
    public void tearDown() {
        LocaleUtil.setCurrentLocale(null);
        // The screens dismiss their guide dialogs from timers; dismissed now, they leave nothing behind.
        idle();
        // Dismisses only dialogs still showing; the idle that follows runs the callbacks the
        // dismissals post.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) dialog.dismiss();
        }
        idle();
    }

    private static <T extends Activity> T open(Class<T> type, Intent intent) {
        // setup takes the activity through create, start, post-create, resume and visible.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Clicks the view and returns the intent of the screen it started. */
    private static Intent clickAndNext(Activity activity, int id) {
        // performClick runs the handler at once; getNextStartedActivity then takes that intent out
        // of the shadow's queue.
        activity.findViewById(id).performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        // The failure message names the view by its resource entry name.
        assertNotNull("nothing started by " + activity.getResources().getResourceEntryName(id), next);
        return next;
    }

    private static Intent settingsFromHome() {
        // Static, so it reads the application directly instead of the instance field.
        MainActivity main = open(MainActivity.class, new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
        return clickAndNext(main, R.id.btnSetting);
    }

    @Test
    public void homeOpensSettingsWhichOpensEachScreen() {
        Intent settingsIntent = settingsFromHome();
        assertEquals(SettingActivity.class.getName(), settingsIntent.getComponent().getClassName());
        SettingActivity settings = open(SettingActivity.class, settingsIntent);

        // Parallel arrays: button i must open screens[i].
        int[] buttons = {R.id.btnSound, R.id.btnMusic, R.id.btnTts, R.id.btnCaution, R.id.btnTrickle, R.id.btnNoti,
                R.id.btnLanguage, R.id.btnTheme};
        Class<?>[] screens = {SoundEffectActivity.class, MusicActivity.class, TTSActivity.class, CautionActivity.class,
                TrickleActivity.class, NotiActivity.class, LanguageActivity.class, ThemeActivity.class};
        for (int i = 0; i < buttons.length; i++) {
            Intent next = clickAndNext(settings, buttons[i]);
            assertEquals(screens[i].getName(), next.getComponent().getClassName());
            // Only the first two screens, sound and music, are checked for the "SETTING" parent
            // marker.
            if (i < 2) assertEquals("SETTING", next.getStringExtra("parentview"));
            Activity screen = open(screens[i].asSubclass(Activity.class), next);
            // Fails for any screen that finishes itself while being created.
            assertFalse(screens[i].getSimpleName() + " closed at once", screen.isFinishing());
        }
        // The theme screen replaces the settings screen; it reopens it on its way back.
        assertTrue(settings.isFinishing());
    }

    @Test
    public void settingControlsWriteWhatTheReadersRead() {
        SettingActivity settings = open(SettingActivity.class, new Intent(context, SettingActivity.class));
        int[] boxes = {R.id.chkAutoExec, R.id.chkCableOn, R.id.chkNormalCharging, R.id.chkSilentMode, R.id.chkRepeat,
                R.id.chkNotificationMode, R.id.chkPickupMode, R.id.chkTemperature, R.id.chkSndCnn, R.id.chkPowerOff};
        // Each box starts unchecked, so one click turns each on.
        for (int id : boxes) settings.findViewById(id).performClick();
        // Keys listed in the same order as the boxes above.
        for (String key : Arrays.asList("autoExecMode", "cableOn", "nrelCharging", "nSilentMode", "nIsRepeat",
                "nNotificationMode", "nPickupMode", "nIsTm", "nSndCnn", "powOff")) {
            assertTrue(key, prefs.getBoolean(key, false));
        }

        int[] bars = {R.id.barBatteryLevel, R.id.barVolume, R.id.barTempLow, R.id.barTempHigh};
        int[] values = {80, 12, 5, 42};
        for (int i = 0; i < bars.length; i++) {
            SeekBar bar = settings.findViewById(bars[i]);
            bar.setProgress(values[i]);
            // Invoked directly with fromUser true, as a drag would report it, after setProgress
            // moved the bar.
            shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, values[i], true);
        }
        // The defaults passed differ from the targets, so a missing write fails.
        assertEquals(80, prefs.getInt("nBatteryLevel", 100));
        assertEquals(12, prefs.getInt("nVolume", 9));
        assertEquals(5, prefs.getInt("ntl", 19));
        assertEquals(42, prefs.getInt("ntm", 35));

        ((RadioButton) ((RadioGroup) settings.findViewById(R.id.rgAlertMode)).getChildAt(2)).setChecked(true);
        ((RadioButton) ((RadioGroup) settings.findViewById(R.id.rgVibrate)).getChildAt(4)).setChecked(true);
        // The stored value is the child index: child 2 stores 2 and child 4 stores 4.
        assertEquals(2, prefs.getInt("nAlertMode", 0));
        assertEquals(4, prefs.getInt("nVibrateVal", 0));

        // Quiet hours through the time picker, saved as "HH:mm".
        settings.findViewById(R.id.btnStartTime).performClick();
        // The latest dialog is the picker just opened by the start-time button.
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        // Hour 6 and minute 5 are stored zero-padded as "06:05".
        picker.updateTime(6, 5);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("06:05", prefs.getString("nStartTime", "23:00"));
        // The end-time button still shows its default, so only the start time changed.
        assertEquals("08:00", ((android.widget.Button) settings.findViewById(R.id.btnEndTime)).getText().toString());

        // The power-off tone comes from the system ringtone picker.
        Intent pick = clickAndNext(settings, R.id.btnPowerOffTone);
        assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, pick.getAction());
        Uri tone = Uri.parse("content://media/internal/audio/media/12");
        // Delivers the result to onActivityResult as if the ringtone picker had returned it.
        shadowOf(settings).receiveResult(pick, Activity.RESULT_OK,
                new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, tone));
        assertEquals(tone.toString(), prefs.getString("pfrt", ""));
    }

    @Test
    public void settingsReReadTheirStateWhenBackInFront() {
        // The controller is kept so the same activity instance can be stopped and brought back.
        ActivityController<SettingActivity> controller =
                Robolectric.buildActivity(SettingActivity.class, new Intent(context, SettingActivity.class)).setup();
        SettingActivity settings = controller.get();
        assertFalse(((CompoundButton) settings.findViewById(R.id.chkPowerOff)).isChecked());
        assertEquals(100, ((SeekBar) settings.findViewById(R.id.barBatteryLevel)).getProgress());
        // While stopped, the values are changed with commit, which writes before returning.
        controller.pause().stop();
        prefs.edit().putBoolean("powOff", true).putInt("nBatteryLevel", 90).putString("nEndTime", "07:30").commit();
        // The same views show the new values after restart and resume, so the screen re-reads its
        // state without being recreated.
        controller.restart().resume();
        assertTrue(((CompoundButton) settings.findViewById(R.id.chkPowerOff)).isChecked());
        assertEquals(90, ((SeekBar) settings.findViewById(R.id.barBatteryLevel)).getProgress());
        assertEquals("07:30", ((android.widget.Button) settings.findViewById(R.id.btnEndTime)).getText().toString());
    }

    @Test
    public void previewOpensTheChargeCompleteAlertAtTheSetLevel() {
        // Stored before the screen opens; the preview passes it on as the "ratio" extra.
        prefs.edit().putInt("nBatteryLevel", 85).commit();
        SettingActivity settings = open(SettingActivity.class, new Intent(context, SettingActivity.class));
        Intent preview = clickAndNext(settings, R.id.btnPreview);
        assertEquals(CompleteActivity.class.getName(), preview.getComponent().getClassName());
        assertTrue(preview.getBooleanExtra("preview", false));
        assertEquals("fulled", preview.getStringExtra("action"));
        assertEquals(85, preview.getIntExtra("ratio", 0));
    }

    @Test
    public void bfcmSwitchOnHomeIsSetForThisCharge() throws Exception {
        MainActivity main = open(MainActivity.class, new Intent(context, MainActivity.class));
        CompoundButton bfcm = main.findViewById(R.id.bfcmSwitch);
        assertFalse(bfcm.isChecked());
        bfcm.performClick();
        // The switch's write lands off the main thread; polls up to 100 times, 20 ms apart (about
        // 2 s).
        for (int i = 0; i < 100 && !prefs.getBoolean("bfcm", false); i++) Thread.sleep(20);
        assertTrue(prefs.getBoolean("bfcm", false));
    }

    @Test
    public void languageChoiceRestartsHomeInThatLocale() {
        LanguageActivity language = open(LanguageActivity.class, new Intent(context, LanguageActivity.class));
        ((RadioButton) language.findViewById(R.id.radioBtn2)).setChecked(true);
        // radioBtn2 stores "ko" as soon as it is checked.
        assertEquals("ko", prefs.getString("sLanguage", ""));
        // The restart question is shown through the looper, so idle before reading the latest
        // alert.
        idle();
        AlertDialog restart = ShadowAlertDialog.getLatestAlertDialog();
        restart.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // Confirming starts the home screen, marked with the "localeChange" action.
        Intent home = shadowOf(language).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());
        assertEquals("localeChange", home.getStringExtra("action"));
        MainActivity main = open(MainActivity.class, home);
        // The home screen built from that intent resolves its resources in "ko".
        assertEquals("ko", main.getResources().getConfiguration().getLocales().get(0).getLanguage());
    }

    private static int background(Activity activity) {
        TypedValue value = new TypedValue();
        // resolveRefs is true, so data holds the final colour int and not a reference.
        activity.getTheme().resolveAttribute(android.R.attr.colorBackground, value, true);
        return value.data;
    }

    @Test
    public void themeChoiceShowsOnThemeAndSettingsScreens() {
        ThemeActivity theme = open(ThemeActivity.class, new Intent(context, ThemeActivity.class));
        // The default theme has a light background: luminance above 0.5.
        assertTrue(Color.luminance(background(theme)) > 0.5f);
        ((RadioButton) ((RadioGroup) theme.findViewById(R.id.radioGroup)).getChildAt(1)).setChecked(true);
        // Child 1 stores theme 1.
        assertEquals(1, prefs.getInt("sTheme", 0));
        // Choosing a theme starts the theme screen again; opening that intent shows the new theme.
        Intent again = shadowOf(theme).getNextStartedActivity();
        ThemeActivity restarted = open(ThemeActivity.class, again);
        assertTrue(Color.luminance(background(restarted)) < 0.5f);
        // Going back from the restarted theme screen starts the settings screen.
        restarted.onBackPressed();
        Intent settings = shadowOf(restarted).getNextStartedActivity();
        // The settings screen opened from there is dark as well.
        assertTrue(Color.luminance(background(open(SettingActivity.class, settings))) < 0.5f);
    }

    @Test
    public void pickedSoundOrRingtoneIsWhatTheAlertPlays() {
        SoundEffectActivity sounds = open(SoundEffectActivity.class, new Intent(context, SoundEffectActivity.class));
        // Button i must carry the title of list item i, so stored indexes and list order agree.
        ArrayList<SoundItem> list = new SoundListLoader(context).load();
        for (int i = 0; i < list.size(); i++) {
            assertEquals(list.get(i).getTitle(), ((RadioButton) sounds.findViewById(
                    sounds.getResources().getIdentifier("radioBtn" + i, "id", context.getPackageName()))).getText());
        }
        ((RadioButton) sounds.findViewById(R.id.radioBtn3)).setChecked(true);
        // Picking a bundled sound stores its index and sets isem on and isRingTone off.
        assertEquals(3, prefs.getInt("ser", 0));
        assertTrue(prefs.getBoolean("isem", false));
        assertFalse(prefs.getBoolean("isRingTone", true));
        // The preview must load the URI of list item 3, the same index just stored.
        assertPreviewPlays(list.get(3).getUri());

        // A ringtone picked there is what the alert plays instead.
        sounds.onBtnRingTone(null);
        // The ringtone button's click handler is called directly; it starts the picker.
        Intent pick = shadowOf(sounds).getNextStartedActivity();
        Uri tone = Uri.parse("content://media/internal/audio/media/3");
        shadowOf(sounds).receiveResult(pick, Activity.RESULT_OK,
                new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, tone));
        assertEquals(tone.toString(), prefs.getString("ringToneUri", ""));
        // A picked ringtone sets isRingTone, so the next preview plays the tone instead of the
        // bundled sound.
        assertTrue(prefs.getBoolean("isRingTone", false));
        assertPreviewPlays(tone);
    }

    @Test
    public void licenceFallbackShowsTheCcByPage() {
        // With activity checking on, starting an intent that no activity resolves throws; under
        // that rule the licence button must still open WebviewActivity with "LICENSE".
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        SoundEffectActivity sounds = open(SoundEffectActivity.class, new Intent(context, SoundEffectActivity.class));
        Intent web = clickAndNext(sounds, R.id.buttonCC);
        assertEquals(WebviewActivity.class.getName(), web.getComponent().getClassName());
        assertEquals("LICENSE", web.getStringExtra("ACTION"));
        WebviewActivity page = open(WebviewActivity.class, web);
        // The web view's last loaded address must end with the CC BY 4.0 licence path.
        assertTrue(shadowOf((android.webkit.WebView) page.findViewById(R.id.webView)).getLastLoadedUrl()
                .endsWith("/licenses/by/4.0/"));
    }

    /** Adds a song to the media store; returns its content URI. */
    private Uri addSong(String title, String file) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Audio.Media.TITLE, title);
        values.put(MediaStore.Audio.Media.ARTIST, "Artist");
        values.put(MediaStore.Audio.Media.DISPLAY_NAME, file);
        // The relative path "Music/" is what puts the song's device path under Music.
        values.put(MediaStore.Audio.Media.RELATIVE_PATH, "Music/");
        return context.getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
    }

    private static void idle() {
        // Runs every main-looper task that is due now.
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void songPickedInMusicIsTheUriTheAlertPlays() throws Exception {
        // Opened with the "SETTING" parent marker, as from the settings screen.
        Uri song = addSong("Morning", "morning.mp3");
        MusicActivity music = open(MusicActivity.class,
                new Intent(context, MusicActivity.class).putExtra("parentview", "SETTING"));
        ListView list = music.getListView();
        waitForSongs(list);
        // Builds the first row through the adapter, since no layout pass creates rows.
        View row = list.getAdapter().getView(0, null, list);
        row.findViewById(R.id.musicOptionBtn).performClick();
        // Lets the song dialog opened by the row's option button appear.
        ShadowLooper.idleMainLooper();
        Dialog songDialog = ShadowDialog.getLatestDialog();
        // Tapping the dialog's layout chooses the song.
        songDialog.findViewById(R.id.btnLayout).performClick();
        // The alert screens play "content://media" + asp.
        assertEquals(song.toString(), "content://media" + prefs.getString("asp", ""));
        assertFalse(prefs.getBoolean("isRingTone", true));
        assertFalse(prefs.getBoolean("isem", true));
        // A one-byte stream so the alert can open the song URI.
        shadowOf(context.getContentResolver()).registerInputStream(song, new ByteArrayInputStream(new byte[1]));
        assertPreviewPlays(song);
    }

    @Test
    public void songListShowsDevicePathsAndReturnsTheTappedOne() throws Exception {
        addSong("A", "a.mp3");
        addSong("B", "b.mp3");
        SongListActivity songs = open(SongListActivity.class, new Intent(context, SongListActivity.class));
        ListView list = songs.findViewById(R.id.listView);
        // Polls up to 500 times, 20 ms apart (about 10 s), idling the looper so the loaded adapter
        // can be set.
        for (int i = 0; i < 500 && list.getAdapter() == null; i++) {
            Thread.sleep(20);
            idle();
        }
        // Both inserted songs are listed.
        assertEquals(2, list.getAdapter().getCount());
        String second = (String) list.getAdapter().getItem(1);
        assertTrue(second, second.contains("/Music/b"));
        // Tapping row 1 finishes with RESULT_OK and returns that row's path string under "path".
        shadowOf(list).performItemClick(1);
        assertEquals(Activity.RESULT_OK, shadowOf(songs).getResultCode());
        assertEquals(second, shadowOf(songs).getResultIntent().getStringExtra("path"));
    }

    @Test
    public void musicRowsAndSongDialogsBearArtOutOfMemoryAndMissingTags() throws Exception {
        addSong("Morning", "morning.mp3");
        MusicActivity music = open(MusicActivity.class,
                new Intent(context, MusicActivity.class).putExtra("parentview", "SETTING"));
        idle();
        ListView list = music.getListView();
        // The first adapter item is the inserted song, whose album-art URI is given a stream next.
        model.Song loaded = (model.Song) list.getAdapter().getItem(0);
        // Any read of the album art throws OutOfMemoryError; getView must still return a row.
        shadowOf(context.getContentResolver()).registerInputStream(loaded.getAlbumArtUri(), new InputStream() {
            @Override public int read() { throw new OutOfMemoryError(); }
        });
        assertNotNull(list.getAdapter().getView(0, null, list));

        // A search with no text lists the songs as given, here also one without an artist.
        model.Song untagged = new model.Song(null, "Night", "", null, "",
                Uri.parse("content://media/external/audio/albumart/99"), loaded.getSongUri());
        // Searches for the empty string; get blocks until the search finishes, and idle then
        // delivers its result on the main thread.
        new app.media.SongSearchTask(music, list, new ArrayList<>(Arrays.asList(loaded, untagged))).execute("").get();
        idle();
        assertNotNull(list.getAdapter().getView(0, null, list));
        // Row 1 is the song with an empty artist; its dialog must still show the title "Night".
        list.getAdapter().getView(1, null, list).findViewById(R.id.musicOptionBtn).performClick();
        idle();
        assertEquals("Night", ((android.widget.TextView) ShadowDialog.getLatestDialog()
                .findViewById(R.id.subjectTextView)).getText().toString());
    }

    @Test
    public void alertClosesTheSongArtStreamItShows() {
        Uri song = Uri.parse("content://media/external/audio/media/7");
        Uri art = Uri.parse("content://media/external/audio/albumart/3");
        // An array so the anonymous stream can record its close call.
        boolean[] closed = {false};
        shadowOf(context.getContentResolver()).registerInputStream(song, new ByteArrayInputStream(new byte[1]));
        shadowOf(context.getContentResolver()).registerInputStream(art, new ByteArrayInputStream(new byte[1]) {
            @Override public void close() { closed[0] = true; }
        });
        prefs.edit().putString("asp", song.getPath()).putString("aiu", art.getPath()).commit();
        SettingActivity settings = open(SettingActivity.class, new Intent(context, SettingActivity.class));
        open(CompleteActivity.class, clickAndNext(settings, R.id.btnPreview));
        // Opening the alert must have closed the album-art stream it read.
        assertTrue(closed[0]);
    }

    @Test
    public void notificationStyleChoiceRestartsTheOngoingNotice() {
        NotiActivity noti = open(NotiActivity.class, new Intent(context, NotiActivity.class));
        ((RadioButton) noti.findViewById(R.id.radioBtn5)).setChecked(true);
        // radioBtn5 stores style 4 and radioBtn13 stores 1 under "bsd".
        assertEquals(4, prefs.getInt("sBatteryStatus", 0));
        ((RadioButton) noti.findViewById(R.id.radioBtn13)).setChecked(true);
        assertEquals(1, prefs.getInt("bsd", 0));
        // Changing the style starts the monitor service so the ongoing notice is rebuilt.
        Intent service = shadowOf(noti).getNextStartedService();
        assertEquals(AndroidQBatteryManageService.class.getName(), service.getComponent().getClassName());

        // Calls the colour-picker handler directly; color5 picks the colour and linearLayout4
        // confirms, storing 5 under "sbi".
        noti.callColorPickerDialog(null);
        Dialog colours = ShadowDialog.getLatestDialog();
        colours.findViewById(R.id.color5).performClick();
        colours.findViewById(R.id.linearLayout4).performClick();
        assertEquals(5, prefs.getInt("sbi", 1));
    }

    @Test
    public void lowBatterySpeechSettingsTurnTheAlertOn() {
        TTSActivity tts = open(TTSActivity.class, new Intent(context, TTSActivity.class));
        // Off before the toggle: low-battery mode starts disabled.
        assertFalse(PrefsActivity.isLowBatteryModeOn(prefs));
        tts.findViewById(R.id.toggle1).performClick();
        assertTrue(prefs.getBoolean("nTTSModeLowBattery", false));
        assertTrue(PrefsActivity.isLowBatteryModeOn(prefs));
        // Turning the alert on checks rbttl.
        assertTrue(((RadioButton) tts.findViewById(R.id.rbttl)).isChecked());

        ((RadioButton) tts.findViewById(R.id.rbcust)).setChecked(true);
        // rbcust stores selection 1; one plus press then leaves nClvl at 6.
        assertEquals(1, prefs.getInt("lowsel", 0));
        tts.onPlusBtnClicked(null);
        assertEquals(6, prefs.getInt("nClvl", 5));

        // The tone picker opens on the low-battery tone, not the full-charge one.
        prefs.edit().putString("lbru", "content://media/internal/audio/media/4")
                .putString("ringToneUri", "content://media/internal/audio/media/9").commit();
        ((RadioButton) tts.findViewById(R.id.rbringtone)).setChecked(true);
        // rbringtone stores mode 1 before the picker opens.
        assertEquals(1, prefs.getInt("lowbMode", 0));
        // The picker's existing URI must come from "lbru", not "ringToneUri", though both are set.
        Intent pick = clickAndNext(tts, R.id.lowbtn);
        assertEquals(Uri.parse("content://media/internal/audio/media/4"),
                pick.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI));
    }

    /** The result code at the moment finish() hands it to the caller, as Android reads it there. */
    static int resultAtFinish;
    /**
     * Each subclass records the result code just before super.finish, so the test sees whether
     * setResult ran before finishing.
     */
    public static class CautionScreen extends CautionActivity {
        @Override public void finish() { resultAtFinish = shadowOf(this).getResultCode(); super.finish(); }
    }
    public static class MusicScreen extends MusicActivity {
        @Override public void finish() { resultAtFinish = shadowOf(this).getResultCode(); super.finish(); }
    }
    public static class SoundScreen extends SoundEffectActivity {
        @Override public void finish() { resultAtFinish = shadowOf(this).getResultCode(); super.finish(); }
    }
    public static class TtsScreen extends TTSActivity {
        @Override public void finish() { resultAtFinish = shadowOf(this).getResultCode(); super.finish(); }
    }

    private void assertOkWhenLeaving(Class<? extends Activity> type, java.util.function.Consumer<Activity> leave) {
        // Reset to CANCELED before each exit, so an OK from an earlier screen cannot carry over.
        resultAtFinish = Activity.RESULT_CANCELED;
        // Opened with the "SETTING" parent marker, as the settings screen starts them.
        leave.accept(open(type, new Intent(context, type).putExtra("parentview", "SETTING")));
        // The message names the screen that failed.
        assertEquals(type.getSimpleName(), Activity.RESULT_OK, resultAtFinish);
    }

    @Test
    public void backAndCloseHandOkToTheSettingsScreen() {
        // Every screen is left by back; the music and sound screens are also left by their close
        // buttons.
        assertOkWhenLeaving(CautionScreen.class, Activity::onBackPressed);
        assertOkWhenLeaving(TtsScreen.class, Activity::onBackPressed);
        assertOkWhenLeaving(MusicScreen.class, Activity::onBackPressed);
        assertOkWhenLeaving(MusicScreen.class, screen -> ((MusicActivity) screen).onCloseBtnClicked(null));
        assertOkWhenLeaving(SoundScreen.class, Activity::onBackPressed);
        assertOkWhenLeaving(SoundScreen.class, screen -> ((SoundEffectActivity) screen).onCloseBtnClicked(null));
    }

    @Test
    public void brazilianPortugueseAppliesPortugueseOfBrazil() {
        LanguageActivity language = open(LanguageActivity.class, new Intent(context, LanguageActivity.class));
        // SDK_INT is forced to 32 only while the button is checked, so the code path for that
        // level runs; finally restores the real value for later code.
        int sdk = android.os.Build.VERSION.SDK_INT;
        org.robolectric.util.ReflectionHelpers.setStaticField(android.os.Build.VERSION.class, "SDK_INT", 32);
        try {
            ((RadioButton) ((RadioGroup) language.findViewById(R.id.radioGroup1)).getChildAt(14)).setChecked(true);
        } finally {
            org.robolectric.util.ReflectionHelpers.setStaticField(android.os.Build.VERSION.class, "SDK_INT", sdk);
        }
        // Child 14 of the language group stores "pt-br".
        assertEquals("pt-br", prefs.getString("sLanguage", ""));
        // The applied locale carries the region BR, not only the language.
        assertEquals(new java.util.Locale("pt", "BR"), language.getResources().getConfiguration().getLocales().get(0));
        // Later starts read the stored "pt-br" again and keep Portuguese of Brazil.
        open(MainActivity.class, new Intent(context, MainActivity.class));
        // Two starts in a row; the second must still resolve pt with region BR from the stored
        // value.
        assertEquals(new java.util.Locale("pt", "BR"), open(MainActivity.class, new Intent(context, MainActivity.class)).getResources().getConfiguration().getLocales().get(0));
    }

    /** The music screen scans the media store in the background; waits for its list. */
    private static void waitForSongs(ListView list) throws InterruptedException {
        // Same bounded poll as the song list: up to 500 waits of 20 ms, idling the looper each
        // time.
        for (int i = 0; i < 500 && list.getAdapter() == null; i++) {
            Thread.sleep(20);
            idle();
        }
    }

    @Test
    public void songPickedAfterStopStillMovesOnToTheNext() throws Exception {
        for (String name : new String[] {"a", "b", "c"}) addSong(name, name + ".mp3");
        // Opened without a parent marker.
        MusicActivity music = open(MusicActivity.class, new Intent(context, MusicActivity.class));
        ListView list = music.getListView();
        waitForSongs(list);
        // Plays song 0, stops it, then taps song 1 while stopped.
        music.onListItemClick(list, new View(context), 0, 0);
        music.btnStopClicked(null);
        music.onListItemClick(list, new View(context), 1, 1);
        // Simulates the end of song 1; the screen must load song 2, the one after the tapped song.
        shadowOf(music.mediaPlayer).invokeCompletionListener();
        assertEquals(DataSource.toDataSource(context, ((model.Song) list.getAdapter().getItem(2)).getSongUri()),
                shadowOf(music.mediaPlayer).getDataSource());
    }
}
