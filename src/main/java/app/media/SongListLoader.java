/*
 * Loads every audio entry from the device media store on a background thread and turns each row
 * into a Song. Back on the UI thread it either binds the list to the given ListView through an
 * inner adapter or shows a toast when nothing was found. Rows are appended to the list passed in,
 * so the caller's list fills too, unless a failure swaps in a fresh empty one. Each row's option
 * button opens a dialog that shows the song's art and names. Its button stores the song's paths
 * and names in shared preferences and briefly shows a confirmation dialog.
 */
package app.media;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.MediaStore;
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

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class SongListLoader extends AsyncTask<Void, Void, List<Song>> {
	private static Context context;
	private List<Song> songs;
	private ListView listView;
	private Cursor cursor;
	/**
	 * Set only when the media query itself throws SecurityException, and showResultToast uses it
	 * to pick the permission message.
	 */
	private boolean permissionDenied;

	public SongListLoader(Context context, ListView listView, List<Song> songs) {
		this.context = context;
		this.listView = listView;
		this.songs = songs;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
	}

	/**
	 * Runs on the background thread through querySongs. Each Song gets "" for a null artist,
	 * title, album or path. Its album art URI is the albumart content URI with the album id
	 * appended, so album id 7 gives that URI ending in /7. Its song URI is the external audio URI
	 * with the row id appended.
	 */
	public void queryMediaStore() {
		String[] projection = {
				MediaStore.Audio.Media._ID,
				MediaStore.Audio.Media.ARTIST,
				MediaStore.Audio.Media.TITLE,
				MediaStore.Audio.Media.ALBUM,
				MediaStore.Audio.Media.DATA,
				MediaStore.Audio.Media.ALBUM_ID
		};

		ContentResolver resolver = context.getContentResolver();
		cursor = resolver.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, projection, null, null, null);

		if(cursor != null && cursor.getCount() > 0) {
			if(cursor.moveToFirst()) {
				int id = cursor.getColumnIndex(MediaStore.Audio.Media._ID);
				int title = cursor.getColumnIndex(MediaStore.Audio.Media.TITLE);
				int artist = cursor.getColumnIndex(MediaStore.Audio.Media.ARTIST);
				int album = cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM);
				int path = cursor.getColumnIndex(MediaStore.Audio.Media.DATA);

				try {
					cursor.moveToFirst();
					do {
						String mTitle = cursor.getString(title);
						String mArtist = cursor.getString(artist);
						String mAlbum = cursor.getString(album);
						String mPath = cursor.getString(path);
						long mId = cursor.getLong(id);
						final long albumId = cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM_ID));
						final Uri sArtworkUri = Uri.parse("content://media/external/audio/albumart");
						Uri albumArtUri = ContentUris.withAppendedId(sArtworkUri, albumId);
						Uri mUri = ContentUris.withAppendedId(
								MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
								mId);
						Song song = new Song(mArtist != null ? mArtist : "", mTitle != null ? mTitle : "", mAlbum != null ? mAlbum : "", null, mPath != null ? mPath : "", albumArtUri, mUri);
						songs.add(song);
					} while (cursor.moveToNext());
				} catch(IllegalStateException ise) {
					ise.printStackTrace();
				} catch(SecurityException se) {
					songs = new ArrayList<Song>();
				} catch (Exception e) {
					songs = new ArrayList<Song>();
				} finally {
					if(cursor != null) {
						cursor.close();
					}
				}
			}
		}

		// This second close also covers an empty or unreadable cursor, which never reaches the
		// inner finally.
		if(cursor != null) {
			cursor.close();
		}
	}

	/**
	 * Returns an empty list after any failure, so showSongs falls into the toast branch. A
	 * SecurityException escaping the query also marks the permission as denied.
	 */
	protected List<Song> querySongs(Void... args) {
		try {
			queryMediaStore();
		} catch(SecurityException e) {
			songs = new ArrayList<>();
			permissionDenied = true;
		} catch(Exception e) {
			songs = new ArrayList<>();
		}

		return songs;
	}

	@Override
	protected List<Song> doInBackground(Void... params) {
		return querySongs(params);
	}

	@Override
	protected void onPostExecute(List<Song> result) {
		showSongs(result);
	}

	/**
	 * Runs on the UI thread. A null result throws inside the try and is swallowed, so nothing is
	 * shown.
	 */
	protected void showSongs(List<Song> result) {
		super.onPostExecute(result);

		try {
			if (result.size() < 1) {
				showResultToast();
			} else {
				SongAdapter adapter = new SongAdapter(context, R.layout.music_row_for_list, result);
				listView.setAdapter(adapter);
			}
		} catch(Exception e) {
		}
	}

	/**
	 * Binds one row per Song and keeps its own reference to the list it was built with.
	 */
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
			// Blocking descendant focus keeps the option button from taking focus away from the
			// row.
			parent.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);

			try {
				// A recycled row view is reused, and only a null one is inflated.
				if(convertView == null) {
					convertView = inflater.inflate(R.layout.music_row_for_list, parent, false);
				}

				final Song song = items.get(position);
				InputStream inputStream = null;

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

					// Album art is opened and decoded on every bind, on the thread that calls
					// getView. The try-with-resources closes the stream.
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

					// Clearing the image when no art decodes stops a recycled row from keeping the
					// previous song's picture.
					if (currentArt != null) {
						art.setImageBitmap(currentArt);
					} else {
						art.setImageBitmap(null);
					}

					// A new listener is set on each bind, so the button always opens the dialog
					// for the song now in this row.
					option.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							showSongDialog(song);
						}
					});

					// The zoom-in animation replays each time a row is bound, including while
					// scrolling.
					Animation zoomInAnim = AnimationUtils.loadAnimation(context, R.anim.zoom_in);
					convertView.startAnimation(zoomInAnim);
				}

				return convertView;
			} catch(OutOfMemoryError oe) {
			} catch(Exception e) {
			}

			// If decoding runs out of memory or any other exception is thrown, the row comes back
			// as far as it was bound, so the list still has a view to show.
			return convertView;
		}
	}

	/**
	 * Returns null if the URI cannot be opened, if the resolver gives no stream, or if decoding
	 * fails. BitmapFactory also returns null for data it cannot decode.
	 */
	public Bitmap loadAlbumArt(Uri imgUri) {
		ContentResolver resolver = context.getContentResolver();
		InputStream inputStream = null;

		try {
			inputStream = resolver.openInputStream(imgUri);

			if (inputStream == null) {
				return null;
			}
		} catch(Exception e) {
			return null;
		}

		// The stream is closed once decoded.
		try (InputStream in = inputStream) {
			return BitmapFactory.decodeStream(in);
		} catch(Exception e) {
			return null;
		}
	}

	/**
	 * The permission message joins two string resources, the first in square brackets. Otherwise a
	 * scan-result message is shown. Both are long toasts centred on screen.
	 */
	private void showResultToast() {
		if(permissionDenied) {
			Toast toast = Toast.makeText(context, "[" + context.getResources().getString(R.string.info_auth_text) + "]" + context.getResources().getString(R.string.info_2), Toast.LENGTH_LONG);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();
		} else {
			Toast toast = Toast.makeText(context, context.getResources().getString(R.string.info_scan_result_text), Toast.LENGTH_LONG);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();
		}
	}

	/**
	 * Needs an Activity as context, since it is cast to check isFinishing and to post show on the
	 * UI thread.
	 */
	private void showSongDialog(final Song song) {
		if (context != null && !((Activity) context).isFinishing()) {
			final Dialog songDialog = new Dialog(context);
			songDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			songDialog.setContentView(R.layout.dialog_song_view);

			if (songDialog.getWindow() != null) {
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
					// Without art the image is hidden and the main layout is fixed at 180 dp,
					// converted with the display density. At density 2.0 that is 360 pixels.
					albumArt.setVisibility(View.GONE);
					int pixels = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 180, context.getResources().getDisplayMetrics());
					ViewGroup.LayoutParams params = musicMainLayout.getLayoutParams();
					params.height = pixels;
				}

				String subject = song.getTitle();
				// Titles and artists over 26 characters are cut to their first 26 plus "...", so a
				// 30-character title shows as 29 characters.
				subjectTextView.setText(subject.length() > 26 ? subject.substring(0, 26) + "..." : subject);

				String singer = song.getArtist();
				singerTextView.setText(singer.length() > 26 ? singer.substring(0, 26) + "..." : singer);
			}

			LinearLayout btnLayout = (LinearLayout)songDialog.findViewById(R.id.btnLayout);

			btnLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Stores the song URI path, "artist - title" and the art URI path, and sets
					// both flags false. apply writes them asynchronously.
					SharedPreferences.Editor prefEditor = context.getSharedPreferences("PM_PREF", Context.MODE_PRIVATE).edit();
					prefEditor.putString("asp", song.getSongUri().getPath());
					prefEditor.putString("asn", song.getArtist() + " - " + song.getTitle());
					prefEditor.putString("aiu", song.getAlbumArtUri().getPath());
					prefEditor.putBoolean("isRingTone", false);
					prefEditor.putBoolean("isem", false);
					prefEditor.apply();

					if (context != null && songDialog != null && !((Activity) context).isFinishing()) {
						// The song dialog is closed before the guide dialog opens, and only while
						// it is still showing.
						if(songDialog.isShowing()) {
							songDialog.dismiss();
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

							if (context != null && !((Activity) context).isFinishing() && !dialog.isShowing()) {
								((Activity) context).runOnUiThread(new Runnable() {
									@Override
									public void run() {
										dialog.show();
									}
								});
							}

							// The Timer fires once after 3000 ms and cancels itself. It closes the
							// guide if the activity is still alive and the dialog still shows.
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
					}
				}
			});

			// The song dialog is shown through runOnUiThread only when the activity is not
			// finishing and the dialog is not already up.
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
}
