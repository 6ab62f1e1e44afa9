package sounds;

import android.content.Context;
import android.net.Uri;

import java.util.ArrayList;

import model.SoundItem;

/**
 * Lists the app's bundled alert sounds (res/raw) in the order of SoundEffectActivity's radio buttons;
 * the preference "ser" is an index into this list.
 */
public class SoundListLoader {
    /**
     * Must stay the same length and order as TITLES, because load indexes both with one counter.
     */
    private static final String[] RAW_NAMES = {
            "frog_hongnanpa", "koreanpolicesiren", "tone_03", "tone_04", "tone_05", "tone_06", "tone_07", "tone_08",
            "tone_09", "tone_10", "tone_11", "tone_12", "tone_13", "tone_14", "tone_15", "tone_16"};
    private static final String[] TITLES = {
            "Frog", "Police siren", "Tone 3", "Tone 4", "Tone 5", "Tone 6", "Tone 7", "Tone 8",
            "Tone 9", "Tone 10", "Tone 11", "Tone 12", "Tone 13", "Tone 14", "Tone 15", "Tone 16"};

    private final Context context;

    public SoundListLoader(Context context) {
        this.context = context;
    }

    public ArrayList<SoundItem> load() {
        ArrayList<SoundItem> list = new ArrayList<SoundItem>();
        String packageName = context.getPackageName();
        for (int i = 0; i < RAW_NAMES.length; i++) {
            // getIdentifier gives 0 when no raw resource has that name, and the item is still
            // added with a URI ending in "/0".
            int resId = context.getResources().getIdentifier(RAW_NAMES[i], "raw", packageName);
            list.add(new SoundItem(TITLES[i], Uri.parse("android.resource://" + packageName + "/" + resId)));
        }
        return list;
    }
}
