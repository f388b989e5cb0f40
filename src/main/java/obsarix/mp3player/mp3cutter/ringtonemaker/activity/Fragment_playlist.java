/*
 * Lists the device's audio playlists, with a fixed "recently added" entry placed first, and lets
 * the user play them or act on them from a long-press dialog. A PlaylistLoadTask started in
 * onActivityCreated queries the playlists off the main thread, then in onPostExecute refills the
 * shared playlists list and installs a new adapter on recyclerView. Both click listeners index
 * into that same list by adapter position, so it must match what the adapter shows. Renaming
 * reruns the load, deleting edits the list in place, and leaving the view or the fragment cancels
 * any pending load.
 */
package obsarix.mp3player.mp3cutter.ringtonemaker.activity;

import android.content.ContentUris;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import androidx.fragment.app.Fragment;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

import obsarix.mp3player.mp3cutter.ringtonemaker.MusicUtils;
import obsarix.mp3player.mp3cutter.ringtonemaker.MyApplication;
import obsarix.mp3player.mp3cutter.ringtonemaker.PlaylistUtil;
import obsarix.mp3player.mp3cutter.ringtonemaker.R;
import obsarix.mp3player.mp3cutter.ringtonemaker.adapter.adapter_playlist_recyclerview;
import obsarix.mp3player.mp3cutter.ringtonemaker.extras.ItemClickSupport;
import obsarix.mp3player.mp3cutter.ringtonemaker.extras.playlistobj;

public class Fragment_playlist extends Fragment implements MusicUtils.Defs
{
	private RecyclerView recyclerView;
	/**
	 * Backing list for the adapter and every click handler; created empty in onCreateView and
	 * refilled by PlaylistLoadTask, with index 0 holding the fixed entry once a load has finished.
	 */
	private ArrayList<playlistobj> playlists;
	private PlaylistLoadTask loadTask;

	/**
	 * Only an unfinished task is cancelled and cleared; a finished one stays referenced until
	 * startLoadTask replaces it.
	 */
	private void cancelLoadTask()
	{
		if ((loadTask != null) && (loadTask.getStatus() != AsyncTask.Status.FINISHED))
		{
			loadTask.cancel(true);
			loadTask = null;
		}
	}

	/**
	 * An unfinished earlier load is cancelled before the new one starts, so an older result cannot
	 * overwrite a newer one.
	 */
	private void startLoadTask()
	{
		if ((loadTask != null) && (loadTask.getStatus() != AsyncTask.Status.FINISHED))
			loadTask.cancel(true);

		loadTask = new PlaylistLoadTask();
		loadTask.execute();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		// Started here because onPostExecute uses recyclerView and playlists, which onCreateView
		// has already set.
		startLoadTask();
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View v = inflater.inflate(R.layout.fra_album, container, false);
		recyclerView = (RecyclerView) v.findViewById(R.id.rv);
		RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(getActivity());
		playlists = new ArrayList<>();
		recyclerView.setLayoutManager(mLayoutManager);
		ItemClickSupport.addTo(recyclerView).setOnItemClickListener(new ItemClickSupport.OnItemClickListener()
		{
			@Override
			public void onItemClicked(RecyclerView recyclerView, final int position, View view)
			{
				// Ignores positions such as -1 or ones past the end of the list.
				if (position >= 0 && position < playlists.size())
				{
					// Posting defers playback to a later pass of the main thread's message loop,
					// so the click callback returns before playPlaylist runs.
					new Handler().post(new Runnable()
					{
						@Override
						public void run()
						{
							MusicUtils.playPlaylist(getActivity(), (playlists.get(position).getId()));
						}
					});
				}
			}
		});
		ItemClickSupport.addTo(recyclerView).setOnItemLongClickListener(new ItemClickSupport.OnItemLongClickListener()
		{
			@Override
			public boolean onItemLongClicked(RecyclerView recyclerView, final int position, View view)
			{
				// The first entry ("recently added") has no context menu
				if (position <= 0 || position >= playlists.size())
					return false;

				String playlistName = playlists.get(position).getName();

				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.MyAlertDialogStyle);
				builder.setTitle(playlistName);
				builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						dialog.dismiss();
					}
				});
				// The order of these labels fixes the switch indices below: 0 play, 1 play next, 2
				// add to queue, 3 send, 4 rename, 5 edit, 6 delete; changing one without the other
				// runs the wrong action.
				String[] items = new String[]{getActivity().getResources().getString(R.string.play),
						getActivity().getResources().getString(R.string.playnext),
						getActivity().getResources().getString(R.string.addtoqueue),
						getActivity().getResources().getString(R.string.send),
						getActivity().getResources().getString(R.string.rename),
						getActivity().getResources().getString(R.string.edit),
						getActivity().getResources().getString(R.string.delete)};
				builder.setItems(items, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, final int which)
					{
						switch (which)
						{
							case 0:
							{
								if (position >= 0 && position < playlists.size())
								{
									new Handler().post(new Runnable()
									{
										@Override
										public void run()
										{
											MusicUtils.playPlaylist(getActivity(), (playlists.get(position).getId()));
										}
									});
									break;
								}
								return;
							}
							case 1:
							{
								new Handler().post(new Runnable()
								{
									@Override
									public void run()
									{
										// Loads the playlist's song ids and passes them with mode
										// 2, the value this menu pairs with play next; case 2
										// passes mode 3 for add to queue.
										MusicUtils.addToCurrentPlaylist(getActivity(), MusicUtils.getSongListForPlaylist(getActivity(), playlists.get(position).getId()), 2);
									}
								});
								break;
							}
							case 2:
							{
								new Handler().post(new Runnable()
								{
									@Override
									public void run()
									{
										MusicUtils.addToCurrentPlaylist(getActivity(), MusicUtils.getSongListForPlaylist(getActivity(), playlists.get(position).getId()), 3);
									}
								});
								break;
							}
							case 3:
							{
								new Handler().post(new Runnable()
								{
									@Override
									public void run()
									{
										MusicUtils.sendPlaylist(getActivity(), (playlists.get(position).getId()));
									}
								});
								break;
							}
							case 4:
							{
								// When the listener's onEvent fires, the whole list is reloaded so
								// the new name appears.
								PlaylistUtil.renamePlaylist(getActivity(), (playlists.get(position).getId()), new PlaylistUtil.OnPlaylistEventListener()
								{
									@Override
									public void onEvent()
									{
										startLoadTask();
									}
								});
								break;
							}
							case 5:
							{
								try
								{
									// Opens ActivityTrack with ACTION_EDIT and the playlist id as
									// a string in the "playlist" extra; a failure to start it is
									// printed and the menu still closes.
									startActivity(new Intent(
											getActivity(), ActivityTrack.class).setAction(Intent.ACTION_EDIT).putExtra("playlist",
											playlists.get(position).getId().toString()));

								} catch (Exception e) {
									e.printStackTrace();
								}
								break;
							}
							case 6:
							{
								AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.MyAlertDialogStyle);
								builder.setTitle(R.string.delete);
								builder.setMessage(playlists.get(position).getName());
								builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener()
								{
									@Override
									public void onClick(DialogInterface dialog, int which)
									{
										dialog.dismiss();
									}
								});

								builder.setPositiveButton(R.string.delete, new DialogInterface.OnClickListener()
								{
									@Override
									public void onClick(DialogInterface dialog, int which)
									{
										// Removes the playlist row from MediaStore by id, then
										// drops the same index from the local list and redraws
										// instead of reloading; position is the one captured at
										// long-press time.
										getActivity().getContentResolver().delete(
												ContentUris.withAppendedId(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, (playlists.get(position).getId())), null, null);
										playlists.remove(position);
										recyclerView.getAdapter().notifyDataSetChanged();
										dialog.dismiss();
									}
								});
								builder.create().show();
							}
						}
						dialog.dismiss();
					}
				});
				builder.create().show();
				return true;
			}
		});
		return v;
	}

	@Override
	public void onDestroy()
	{
		cancelLoadTask();
		super.onDestroy();
	}

	@Override
	public void onDestroyView()
	{
		// Cancelling here as well as in onDestroy keeps a load from finishing into a view that is
		// gone; the second call finds nothing to cancel.
		cancelLoadTask();
		super.onDestroyView();
	}

	private final class PlaylistLoadTask extends AsyncTask
	{
		private PlaylistLoadTask()
		{
		}

		@Override
		protected final Object doInBackground(Object... params)
		{

			// Column 0 is read as the id and column 1 as the name, so this depends on the column
			// order of queryPlaylists' result.
			Cursor cur = PlaylistUtil.queryPlaylists(getActivity().getContentResolver());
			if (cur != null)
			{
				ArrayList<playlistobj> loaded = new ArrayList<>();
				while (cur.moveToNext())
				{
					// Checked on each row so a cancelled load stops early; the cursor is closed on
					// this path too.
					if (isCancelled())
					{
						cur.close();
						return null;
					}
					long id = cur.getLong(0);
					String name = cur.getString(1);

					playlistobj playObj = new playlistobj();
					playObj.setId(id);
					playObj.setname(name);
					loaded.add(playObj);
				}
				cur.close();
				return loaded;
			}
			// A null cursor yields null, which onPostExecute treats as nothing to show, leaving
			// the current list as it is.
			return null;
		}

		@Override
		protected final void onPostExecute(Object result)
		{
			super.onPostExecute(result);
			if (!isCancelled() && result != null)
			{
				// Clearing first makes a reload after a rename replace the old entries rather than
				// append to them.
				if (playlists != null) playlists.clear();

				// Fixed "recently added" entry shown before the stored playlists
				playlistobj playObj = new playlistobj();
				// The fixed entry gets the constant id 1000001 instead of a row id from the query,
				// and a click passes it to playPlaylist like any other id.
				playObj.setId(1000001L);
				playObj.setname(getString(R.string.recently_added));
				playlists.add(playObj);
				playlists.addAll((ArrayList<playlistobj>) result);
				// A new adapter is built on every load, given the shared list and the current
				// secondary colour through setFolderColor.
				adapter_playlist_recyclerview mAdapter = new adapter_playlist_recyclerview(getActivity(), playlists);
				mAdapter.setFolderColor(MyApplication.getSecColor());
				recyclerView.setAdapter(mAdapter);
			}
		}
	}
}
