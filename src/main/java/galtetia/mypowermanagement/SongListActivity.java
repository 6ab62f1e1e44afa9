/*
 * Shows a list of song paths and hands the tapped one back to the caller. SongLoadTask gets the
 * ListView and the shared songPaths list to fill; the click handler reads that same list by
 * position, so its order must match the rows. A tap sets RESULT_OK with the path under "path" and
 * finishes. The second button only finishes, so the caller gets the default canceled result.
 */
package galtetia.mypowermanagement;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import galtetia.mypowermanagement.common.task.SongLoadTask;

import java.util.ArrayList;
import java.util.List;

public class SongListActivity extends Activity {
    ListView listView;
    List<String> songPaths = new ArrayList<>();

    int selectedIndex = 0;

    public void onBtn2Clicked( View view ) {
        this.finish();
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_song_list);

        listView = (ListView)findViewById(R.id.listView);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                selectedIndex = position;

                // Returning the clicked path as the result
                String clickedSongPath = songPaths.get(position);

                Intent resultIntent = new Intent();
                resultIntent.putExtra("path", clickedSongPath);
                SongListActivity.this.setResult(Activity.RESULT_OK, resultIntent);
                SongListActivity.this.finish();
            }
        });

        // The click listener is attached before loading starts, so rows are clickable as soon as
        // the task fills them in.
        SongLoadTask task = new SongLoadTask( this, listView, songPaths);
        task.execute();
    }


}
