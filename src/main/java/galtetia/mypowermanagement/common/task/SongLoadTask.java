/*
 * Fills the caller's list with the DATA column of every audio row in MediaStore's external
 * content, on a background thread. onPostExecute then shows that same list through a
 * simple_list_item_1 ArrayAdapter on the UI thread. The caller's list object is filled in place,
 * so the caller sees the paths too.
 */
package galtetia.mypowermanagement.common.task;

import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.List;

/**
 * Loads the file paths of the device's audio entries into the given list on a background thread,
 * then shows them in the given list view.
 */
public class SongLoadTask extends AsyncTask<Void, Void, List<String>> {
    private Context context;
    private ListView listView;
    private List<String> songPaths;

    public SongLoadTask(Context context, ListView listView, List<String> songPaths) {
        this.context = context;
        this.listView = listView;
        this.songPaths = songPaths;
    }

    @Override
    protected List<String> doInBackground(Void... params) {
        String[] projection = { MediaStore.Audio.Media.DATA };
        // A null cursor ends the loop at once. Any exception is printed, and the rows read so far
        // are still returned and shown.
        try (Cursor cursor = context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, projection, null, null, null)) {
            while (cursor != null && cursor.moveToNext()) {
                songPaths.add(cursor.getString(0));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return songPaths;
    }

    @Override
    protected void onPostExecute(List<String> result) {
        listView.setAdapter(new ArrayAdapter<>(context, android.R.layout.simple_list_item_1, result));
    }
}
