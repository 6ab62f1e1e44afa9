/*
 * Filters a list of Song objects by a search string on a background thread. It then shows the
 * matches in the given ListView through an inner adapter, or a toast when none match. The filtered
 * list replaces the task's own list field. Each row binds art, names and an option button. The
 * option dialog saves the chosen song to shared preferences and briefly shows a confirmation.
 */
package app.media;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import galtetia.mypowermanagement.R;

import model.Song;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class SongSearchTask extends AsyncTask<String, Void, List<Song>> {
	private Context context;
	private List<Song> songs;
	private ListView listView;

	/**
	 * Keeps the caller's list. filterSongs reads it and may replace the field, never editing the
	 * list itself.
	 */
	public SongSearchTask(Context context, ListView listView, List<Song> songs) {
		this.context = context;
		this.listView = listView;
		this.songs = songs;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
	}

	/**
	 * Matches case-insensitively: the filter and each artist and title are lowercased and compared
	 * with contains, so both "bea" and "Bea" match an artist "The Beatles". Null entries are
	 * skipped. A matched song with a null artist or title has it set to "" on the shared Song
	 * object.
	 */
	protected List<Song> filterSongs(String... args) {
		// A null argument array or an empty first argument skips filtering and returns the full
		// list. A null first argument becomes an empty filter, which contains always matches, so
		// every song with a non-null artist or title is kept.
		if(args != null && !"".equals(args[0])) {
			String filter = args[0] != null && args[0].length() >= 1 ? args[0].toLowerCase() : "";
			List<Song> filteredList = new ArrayList<Song>();

			if(songs != null && songs.size() > 0) {
				for(int i=0; i<songs.size(); i++) {
					Song song = songs.get(i);

					if(song == null) continue;
					if((song.getArtist() != null && song.getArtist().toLowerCase().contains(filter))
							|| (song.getTitle() != null && song.getTitle().toLowerCase().contains(filter))) {
						if (song.getArtist() == null) song.setArtist("");
						if (song.getTitle() == null) song.setTitle("");
						filteredList.add(song);
					}
				}
			}

			// Replacing the field leaves the caller's original list unchanged.
			songs = filteredList;
		}

		return songs;
	}

	@Override
	protected List<Song> doInBackground(String... params) {
		return filterSongs(params);
	}

	@Override
	protected void onPostExecute(List<Song> result) {
		showSongs(result);
	}

	/**
	 * The old animation and adapter are cleared before the new adapter is set. A null result
	 * throws inside the try and is swallowed.
	 */
	protected void showSongs(List<Song> result) {
		super.onPostExecute(result);

		try {
			if (result.size() < 1) {
				showNoResultToast();
			} else {
				listView.clearAnimation();
				listView.setAdapter(null);
				SongAdapter adapter = new SongAdapter(context, R.layout.music_row, result);
				listView.setAdapter(adapter);
			}
		} catch(Exception e) {
		}
	}

	private class SongAdapter extends ArrayAdapter<Song> {
		LayoutInflater inflater;
		private List<Song> items;
		private Bitmap currentArt;
		private ContentResolver resolver;

		public SongAdapter(Context context, int textViewResourceId, List<Song> listSong) {
			super(context, textViewResourceId, listSong);
			this.items = listSong;
			inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Focus is kept off row children such as the option button.
			parent.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);

			try {
				if(convertView == null) {
					convertView = inflater.inflate(R.layout.music_row_for_list, parent, false);
				}

				final Song song = items.get(position);
				InputStream inputStream = null;

				// Art is decoded on each bind on the calling thread. A row with no decodable art
				// gets its image cleared, so a recycled view does not keep an earlier picture.
				if(song != null) {
					ImageView art = (ImageView)convertView.findViewById(R.id.row_album_art);
					TextView artist = (TextView)convertView.findViewById(R.id.row_artist);
					TextView title = (TextView)convertView.findViewById(R.id.row_title);
					ImageView option = (ImageView)convertView.findViewById(R.id.musicOptionBtn);

					if(artist != null) {
						artist.setText(song.getTitle());
					}

					if(title != null) {
						title.setText(song.getArtist());
					}

					resolver = context.getContentResolver();

					try {
						inputStream = resolver.openInputStream(song.getAlbumArtUri());
					} catch(Exception e) {
						inputStream = null;
					}

					currentArt = null;

					if(inputStream != null) {
						try (InputStream in = inputStream) {
							currentArt = BitmapFactory.decodeStream(in);
						}
					}

					if (currentArt != null) {
						art.setImageBitmap(currentArt);
					} else {
						art.setImageBitmap(null);
					}

					// Each bind sets a fresh listener bound to the song now shown in this row.
					option.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							showSongDialog(song);
						}
					});

					// The zoom-in animation runs on every bind.
					Animation zoomInAnim = AnimationUtils.loadAnimation(context, R.anim.zoom_in);
					convertView.startAnimation(zoomInAnim);
				}
			} catch(OutOfMemoryError oe) {
			} catch(Exception e) {
			}

			// As in the loader, the view is returned even if decoding ran out of memory or binding
			// threw an exception, so a row may show stale content.
			return convertView;
		}
	}

	public Bitmap loadAlbumArt(Uri imgUri) {
		ContentResolver resolver = context.getContentResolver();
		InputStream inputStream = null;

		// Only FileNotFoundException is caught when opening the stream. Any exception from
		// decoding returns null, and the stream is closed either way.
		try {
			inputStream = resolver.openInputStream(imgUri);
		} catch(FileNotFoundException fe) {
			return null;
		}

		try (InputStream in = inputStream) {
			return BitmapFactory.decodeStream(in);
		} catch(Exception e) {
			return null;
		}
	}

	/**
	 * Shown when nothing matches, as a long toast centred on screen.
	 */
	private void showNoResultToast() {
		Toast toast = Toast.makeText(context, context.getResources().getString(R.string.content_txt_99), Toast.LENGTH_LONG);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.show();
	}

	/**
	 * Building the dialog does not check the activity state. The context is cast to Activity
	 * later, so it must be one.
	 */
	private void showSongDialog(final Song song) {
		final Dialog songDialog = new Dialog(context);
		songDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		songDialog.setContentView(R.layout.dialog_song_view);

		if(songDialog.getWindow() != null) {
			songDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		}

		ImageView albumArt = (ImageView)songDialog.findViewById(R.id.albumImageView);
		TextView subjectTextView = (TextView)songDialog.findViewById(R.id.subjectTextView);
		TextView singerTextView = (TextView)songDialog.findViewById(R.id.singerTextView);
		RelativeLayout musicMainLayout = (RelativeLayout)songDialog.findViewById(R.id.musicMainLayout);

		if(song != null) {
			Bitmap bitmap = loadAlbumArt(song.getAlbumArtUri());

			if(bitmap != null) {
				albumArt.setImageBitmap(bitmap);
			} else {
				// Without art the image is hidden and the main layout is set to 130 dp in pixels,
				// which is 260 at density 2.0.
				albumArt.setVisibility(View.GONE);
				int pixels = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 130, context.getResources().getDisplayMetrics());
				ViewGroup.LayoutParams params = musicMainLayout.getLayoutParams();
				params.height = pixels;
			}

			// An unfiltered list can hold a song without title or artist; it shows as "".
			String subject = song.getTitle() != null ? song.getTitle() : "";
			// Text over 26 characters is cut to 26 plus "...", so a 40-character title shows as 29
			// characters.
			subjectTextView.setText(subject.length() > 26 ? subject.substring(0, 26) + "..." : subject);

			String singer = song.getArtist() != null ? song.getArtist() : "";
			singerTextView.setText(singer.length() > 26 ? singer.substring(0, 26) + "..." : singer);
		}

		LinearLayout btnLayout = (LinearLayout)songDialog.findViewById(R.id.btnLayout);

		btnLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Saves the song URI path, "artist - title" and the art URI path, sets both flags
				// false, and applies the edit asynchronously.
				SharedPreferences.Editor prefEditor = context.getSharedPreferences("PM_PREF", Context.MODE_PRIVATE).edit();
				prefEditor.putString("asp", song.getSongUri().getPath());
				prefEditor.putString("asn", song.getArtist() + " - " + song.getTitle());
				prefEditor.putString("aiu", song.getAlbumArtUri().getPath());
				prefEditor.putBoolean("isRingTone", false);
				prefEditor.putBoolean("isem", false);
				prefEditor.apply();

				if (context != null && !((Activity) context).isFinishing()) {
					// The guide dialog is built and shown first, and the song dialog is dismissed
					// after it.
					final Dialog dialog = new Dialog(context);
					dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
					dialog.setContentView(R.layout.dialog_guide);

					if (dialog.getWindow() != null) {
						dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
					}

					TextView txtContent = (TextView) dialog.findViewById(R.id.txt_content);
					TextView txtTitle = (TextView) dialog.findViewById(R.id.txtTitle);
					txtTitle.setText(R.string.info_info_text);
					txtContent.setText(R.string.info_song_complete_text);

					if (context != null && !((Activity) context).isFinishing()) {
						((Activity) context).runOnUiThread(new Runnable() {
							@Override
							public void run() {
								dialog.show();
							}
						});
					}

					// A one-shot Timer closes the guide after 3000 ms if the activity is still
					// alive and the dialog is showing, and it cancels itself as it fires.
					final Timer timer = new Timer();
					timer.schedule(new TimerTask() {
						@Override
						public void run() {
							timer.cancel();
							if (!((Activity) context).isFinishing()) {
								if (dialog != null && dialog.isShowing()) {
									dialog.dismiss();
								}
							}
						}
					}, 3000);
				}

				if (songDialog != null && songDialog.isShowing() && !((Activity) context).isFinishing()) {
					songDialog.dismiss();
				}
			}
		});

		// Shows the song dialog on the UI thread, but only for a live activity and a dialog not
		// already showing.
		if (context != null && !((Activity)context).isFinishing() && !songDialog.isShowing()) {
			((Activity)context).runOnUiThread(new Runnable() {
				@Override
				public void run() {
					songDialog.show();
				}
			});
		}
	}
}
