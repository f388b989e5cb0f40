/*
 * Lists songs from MusicUtils.getAllSongCursor in a RecyclerView and lets the user play, queue or
 * act on them, one at a time or as a multi-selection. A SongsLoadTask queries the cursor off the
 * main thread, and in onPostExecute it swaps in a new adapter bound to that cursor and to the
 * shared selectedPositions list. A tap plays from that row. A long press starts selection mode,
 * which swaps the toolbar menu. Options either send the selected ids to
 * MusicUtils.actionmodePressed or store a sort order and reload. Reloads and view teardown close
 * the cursor that is no longer shown.
 */
package obsarix.mp3player.mp3cutter.ringtonemaker.activity;

import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import androidx.fragment.app.Fragment;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.appcompat.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import obsarix.mp3player.mp3cutter.ringtonemaker.MusicUtils;
import obsarix.mp3player.mp3cutter.ringtonemaker.MyApplication;
import obsarix.mp3player.mp3cutter.ringtonemaker.R;
import obsarix.mp3player.mp3cutter.ringtonemaker.adapter.adapter_details_recyclerview;
import obsarix.mp3player.mp3cutter.ringtonemaker.extras.ItemClickSupport;
import obsarix.mp3player.mp3cutter.ringtonemaker.extras.RecyclerViewFastScroller;
import obsarix.mp3player.mp3cutter.ringtonemaker.extras.animatedPopUp;

public class Fragment_lib_songs_list extends Fragment implements MusicUtils.Defs, adapter_details_recyclerview.menuClick {
   /**
    * Set in onCreateView; wherever its adapter is read, it is cast to
    * adapter_details_recyclerview.
    */
   private RecyclerView recyclerView;
   /**
    * True while the user is selecting rows. It decides whether a tap toggles a row or plays it,
    * and which menu onCreateOptionsMenu builds.
    */
   private boolean actionModeActive = false;
   /**
    * Adapter positions chosen in selection mode. It is null until onCreateView. The same list
    * object goes to every new adapter so it can mark chosen rows. A position is added only when
    * absent, so it holds no duplicates.
    */
   private ArrayList<Integer> selectedPositions;
   /**
    * Kept so onPostExecute can read the scroll position before a reload and restore it after.
    */
   private LinearLayoutManager layoutManager;
   /**
    * The most recently started load, cancelled by cancelLoadTask and replaced by
    * refreshAsynchTask.
    */
   private Fragment_lib_songs_list.SongsLoadTask loadTask;

   /**
    * Clears the selection and redraws every row so the highlights go away. It then invalidates the
    * options menu, so onCreateOptionsMenu runs again with the flag false and inflates menu_songs.
    */
   private void exitActionMode() {
      actionModeActive = false;
      if(this.selectedPositions != null) {
         this.selectedPositions.clear();
         this.recyclerView.getAdapter().notifyDataSetChanged();
      }

      (( AppCompatActivity )this.getActivity()).supportInvalidateOptionsMenu();
   }

   /**
    * Replaces the toolbar's items directly instead of through the options-menu callback. If the
    * host activity has no view with that id, nothing changes.
    */
   private void inflateActionModeMenu() {
      Toolbar mToolbar = ( Toolbar )this.getActivity().findViewById(R.id.toolbar);
      if(mToolbar != null) {
         mToolbar.getMenu().clear();
         mToolbar.inflateMenu(R.menu.action_mode_menu_for_fragments);
      }

   }

   /**
    * Only an unfinished task is cancelled; cancel(true) may interrupt doInBackground. The cursor a
    * cancelled task produced is closed in its onCancelled.
    */
   private void cancelLoadTask() {
      if(this.loadTask != null && this.loadTask.getStatus() != AsyncTask.Status.FINISHED) {
         this.loadTask.cancel(true);
         this.loadTask = null;
      }

   }

   /**
    * Returns the live list, not a copy, so later taps change what a caller holds.
    */
   public List<Integer> getSelectedItems() {
      return this.selectedPositions;
   }

   /**
    * Each label's index in popupItems is the pos the listener switches on, so the array order must
    * match cases 0 to 9. The row's title and _id are read before the popup opens, and the
    * single-song actions use those captured values.
    */
   public void menuClicked(View v, final int position) {
      String[] popupItems = new String[]{this.getResources().getString(R.string.play), this.getResources().getString(R.string.playnext), this.getResources().getString(R.string.addtoqueue), this.getResources().getString(R.string.addtoqueueall), this.getResources().getString(R.string.addtoplaylist), this.getResources().getString(R.string.send), this.getResources().getString(R.string.delete), this.getResources().getString(R.string.cut), this.getResources().getString(R.string.setasringtone), this.getResources().getString(R.string.details)};
      final Cursor cursor = ((adapter_details_recyclerview)this.recyclerView.getAdapter()).getCursor();
      // A null or empty cursor shows no popup at all.
      if(cursor != null && cursor.getCount() > 0) {
         try {
            // If moving the cursor throws, the method returns without a popup.
            cursor.moveToPosition(position);
         } catch (Exception e) {
            e.printStackTrace();
            return;
         }

         final String title = cursor.getString(cursor.getColumnIndex("title"));
         final long audioid = cursor.getLong(cursor.getColumnIndex("_id"));
         animatedPopUp popUp = new animatedPopUp(this.getActivity(), v.findViewById(R.id.img_menu), popupItems);
         popUp.setOnPopupClickListener(new animatedPopUp.OnPopupClickListener() {
            public final void onPopUpClicked(View v, int pos) {
               switch(pos) {
               case 0:
                  (new Handler()).post(new Runnable() {
                     public final void run() {
                        long[] songs = MusicUtils.getSongsIdsFromCursor(Fragment_lib_songs_list.this.getActivity(), cursor);
                        MusicUtils.playAll(Fragment_lib_songs_list.this.getActivity(), songs, position);
                     }
                  });
                  return;
               case 1:
                  // Play next and add to queue call the same method and differ only in the code
                  // passed, 2 or 3.
                  MusicUtils.addToCurrentPlaylist(Fragment_lib_songs_list.this.getActivity(), new long[]{audioid}, 2);
                  return;
               case 2:
                  MusicUtils.addToCurrentPlaylist(Fragment_lib_songs_list.this.getActivity(), new long[]{audioid}, 3);
                  return;
               case 3:
                  (new Handler()).post(new Runnable() {
                     public final void run() {
                        long[] songs = MusicUtils.getSongsIdsFromCursor(Fragment_lib_songs_list.this.getActivity(), cursor);
                        MusicUtils.addToCurrentPlaylist(Fragment_lib_songs_list.this.getActivity(), songs, 3);
                     }
                  });
                  return;
               case 4:
                  MusicUtils.addToPlaylist(Fragment_lib_songs_list.this.getActivity(), new long[]{audioid});
                  return;
               case 5:
                  MusicUtils.sendSongbyId(Fragment_lib_songs_list.this.getActivity(), new long[]{audioid});
                  return;
               case 6:
                  MusicUtils.deleteSongsByIds(Fragment_lib_songs_list.this.getActivity(), new long[]{audioid});
                  return;
               case 7:
                  MusicUtils.cutSong(Fragment_lib_songs_list.this.getActivity(), audioid);
                  return;
               case 8:
                  MusicUtils.setRingtone(Fragment_lib_songs_list.this.getActivity(), audioid, title);
                  return;
               case 9:
                  MusicUtils.getSongDetailsFrmId(Fragment_lib_songs_list.this.getActivity(), audioid);
                  return;
               default:
               }
            }
         });
         popUp.showPopUp();
      }

   }

   public void onActivityCreated(Bundle savedInstanceState) {
      super.onActivityCreated(savedInstanceState);
      this.refreshAsynchTask();
   }

   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      this.setHasOptionsMenu(true);
   }

   public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
      if(this.actionModeActive) {
         this.inflateActionModeMenu();
      } else {
         inflater.inflate(R.menu.menu_songs, menu);
      }

      super.onCreateOptionsMenu(menu, inflater);
   }

   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
      View rootView = inflater.inflate(R.layout.fra_album, container, false);
      this.recyclerView = (RecyclerView)rootView.findViewById(R.id.rv);
      RecyclerViewFastScroller fastScroller = (RecyclerViewFastScroller)rootView.findViewById(R.id.fastscroller);
      if(!MainActivity.isApi11) {
         fastScroller.setVisibility(View.GONE);
      }

      fastScroller.setRecyclerView(this.recyclerView);
      fastScroller.setViewsToUse(R.layout.fast_scrol_thumb, R.id.fastscroller_bubble, R.id.fastscroller_handle);
      this.layoutManager = new LinearLayoutManager(this.getActivity());
      this.selectedPositions = new ArrayList<>();
      this.recyclerView.setLayoutManager(this.layoutManager);
      ItemClickSupport.addTo(this.recyclerView).setOnItemClickListener(new ItemClickSupport.OnItemClickListener() {
         // In selection mode a tap toggles the row. For example, with selection [3], tapping row 3
         // removes it, the size drops to 0 and selection mode ends. Outside selection mode the tap
         // plays the list from that row.
         public final void onItemClicked(RecyclerView recyclerView, final int position, View v) {
            if(Fragment_lib_songs_list.this.actionModeActive) {
               if(Fragment_lib_songs_list.this.selectedPositions.contains(Integer.valueOf(position))) {
                  // Integer.valueOf makes this remove(Object), which removes the value;
                  // remove(int) would remove by index instead.
                  Fragment_lib_songs_list.this.selectedPositions.remove(Integer.valueOf(position));
                  if(Fragment_lib_songs_list.this.selectedPositions.size() <= 0) {
                     Fragment_lib_songs_list.this.exitActionMode();
                  }
               } else {
                  Fragment_lib_songs_list.this.selectedPositions.add(Integer.valueOf(position));
               }

               ((adapter_details_recyclerview)Fragment_lib_songs_list.this.recyclerView.getAdapter()).refreshPos(position);
            } else {
               // The cursor captured here is the one the posted Runnable reads when it runs.
               final Cursor cursor = ((adapter_details_recyclerview)Fragment_lib_songs_list.this.recyclerView.getAdapter()).getCursor();
               if(cursor != null) {
                  (new Handler()).post(new Runnable() {
                     public final void run() {
                        long[] songs = MusicUtils.getSongsIdsFromCursor(Fragment_lib_songs_list.this.getActivity(), cursor);
                        MusicUtils.playAll(Fragment_lib_songs_list.this.getActivity(), songs, position);
                     }
                  });
               }
            }

         }
      });
      ItemClickSupport.addTo(this.recyclerView).setOnItemLongClickListener(new ItemClickSupport.OnItemLongClickListener() {
         public final boolean onItemLongClicked(RecyclerView recyclerView, final int position, View v) {
            // Selection mode starts before the toggle, so a long press on a row that is already
            // selected deselects it and may end the mode at once.
            if(!Fragment_lib_songs_list.this.actionModeActive) {
               Fragment_lib_songs_list.this.actionModeActive = true;
               Fragment_lib_songs_list.this.inflateActionModeMenu();
            }

            if(Fragment_lib_songs_list.this.selectedPositions != null) {
               if(Fragment_lib_songs_list.this.selectedPositions.contains(Integer.valueOf(position))) {
                  Fragment_lib_songs_list.this.selectedPositions.remove(Integer.valueOf(position));
                  if(Fragment_lib_songs_list.this.selectedPositions.size() <= 0) {
                     Fragment_lib_songs_list.this.exitActionMode();
                  }
               } else {
                  Fragment_lib_songs_list.this.selectedPositions.add(Integer.valueOf(position));
               }

               ((adapter_details_recyclerview)Fragment_lib_songs_list.this.recyclerView.getAdapter()).refreshPos(position);
            }

            // Returning true reports the long press as handled.
            return true;
         }
      });
      return rootView;
   }

   /**
    * Stops any pending load when the fragment goes away.
    */
   public void onDestroy() {
      this.cancelLoadTask();
      super.onDestroy();
   }

   public void onDestroyView() {
      // The task is cancelled before the cursor is closed, so a late result cannot be bound to a
      // view that is being torn down.
      this.cancelLoadTask();
      // The list's cursor goes with the view; onActivityCreated loads a new one.
      if(this.recyclerView.getAdapter() != null) {
         ((adapter_details_recyclerview)this.recyclerView.getAdapter()).getCursor().close();
      }
      super.onDestroyView();
   }

   public boolean onOptionsItemSelected(MenuItem item) {
      // Ids handled here return true; any other id returns false so other handlers can take it.
      boolean ret = true;
      switch(item.getItemId()) {
      case R.id.action_playselecd:
      case R.id.action_delete:
      case R.id.action_addtoplaylist:
      case R.id.action_addtoqueue:
      case R.id.action_shareslctd:
      case R.id.action_playnextc:
         // All six selection actions share this path. The item id tells actionmodePressed which
         // action to run, and its completion callback leaves selection mode.
         Cursor cur = ((adapter_details_recyclerview)this.recyclerView.getAdapter()).getCursor();
         if(cur != null) {
            MusicUtils.actionmodePressed(this.getActivity(), MusicUtils.getSongsIdsFromCursorAtPostions(this.getActivity(), cur, this.getSelectedItems()), item.getItemId(), new MusicUtils.actionmodeCompleted() {
               public final void oncomplete() {
                  Fragment_lib_songs_list.this.exitActionMode();
               }
            });
         }

         return ret;
      // The default option and the title option both store "title". Each sort option stores its
      // key and then reloads so the list is queried again.
      case R.id.action_defaulto:
         MusicUtils.setSongSortOrder(this.getActivity(), "title");
         this.refreshAsynchTask();
         return ret;
      case R.id.action_album:
         MusicUtils.setSongSortOrder(this.getActivity(), "album");
         this.refreshAsynchTask();
         return ret;
      case R.id.action_artist:
         MusicUtils.setSongSortOrder(this.getActivity(), "artist");
         this.refreshAsynchTask();
         return ret;
      case R.id.action_title:
         MusicUtils.setSongSortOrder(this.getActivity(), "title");
         this.refreshAsynchTask();
         return ret;
      case R.id.action_date:
         MusicUtils.setSongSortOrder(this.getActivity(), "date_added");
         this.refreshAsynchTask();
         return ret;
      case R.id.action_duration:
         MusicUtils.setSongSortOrder(this.getActivity(), "duration");
         this.refreshAsynchTask();
         return ret;
      case R.id.action_modecancel:
         this.exitActionMode();
         return ret;
      default:
         return false;
      }
   }

   /**
    * Called from onActivityCreated and from each sort option. A running load is cancelled before a
    * new one starts. Because a cancelled task skips onPostExecute, only the newest load can
    * replace the adapter.
    */
   public void refreshAsynchTask() {
      if(this.loadTask != null && this.loadTask.getStatus() != AsyncTask.Status.FINISHED) {
         this.loadTask.cancel(true);
      }

      this.loadTask = new Fragment_lib_songs_list.SongsLoadTask();
      this.loadTask.execute();
   }

   /**
    * A raw AsyncTask: it takes no parameters and returns the Cursor as an Object.
    */
   private final class SongsLoadTask extends AsyncTask {
      private SongsLoadTask() {
      }

      protected final Object doInBackground(Object... params) {
         // Runs on a worker thread; the result may be null.
         return MusicUtils.getAllSongCursor(Fragment_lib_songs_list.this.getActivity());
      }

      /**
       * A cancelled task skips onPostExecute, so the cursor it queried is closed here.
       */
      protected final void onCancelled(Object result) {
         if(result != null) {
            ((Cursor)result).close();
         }
      }

      /**
       * setAdapter resets scrolling, so the first visible row and its pixel offset are saved first
       * and restored afterwards. If that row's top is at -20 with padding 0, it comes back 20px
       * scrolled. If the position cannot be read, index stays -1 and no scroll is restored.
       */
      protected final void onPostExecute(Object result) {
         super.onPostExecute(result);
         // The isCancelled check keeps a load cancelled late from replacing the list.
         if(!this.isCancelled() && result != null) {
            int index = -1;
            int top = 0;

            try {
               index = Fragment_lib_songs_list.this.layoutManager.findFirstVisibleItemPosition();
               View firstChild = Fragment_lib_songs_list.this.recyclerView.getChildAt(0);
               if(firstChild != null) {
                  top = firstChild.getTop() - Fragment_lib_songs_list.this.recyclerView.getPaddingTop();
               }

               // An empty result still gets an adapter, so the list is cleared and a short toast
               // is shown.
               try {
                  if(((Cursor)result).getCount() <= 0) {
                     Toast.makeText(Fragment_lib_songs_list.this.getActivity(), R.string.no_songs, Toast.LENGTH_SHORT).show();
                  }
               } catch (Exception e) {
                  e.printStackTrace();
               }
            } catch (Exception e) {
               top = -1;
               e.printStackTrace();
            }

            // The new adapter is given the existing selectedPositions list, so marked rows keep
            // their marks across a reload.
            adapter_details_recyclerview adapter = new adapter_details_recyclerview(Fragment_lib_songs_list.this.getActivity(), (Cursor)result, Fragment_lib_songs_list.this.selectedPositions);
            adapter.setFolderColor(MyApplication.getSecColor());
            // Row menu buttons call back into this fragment's menuClicked.
            adapter.setMmenuClick(Fragment_lib_songs_list.this);
            RecyclerView.Adapter replaced = Fragment_lib_songs_list.this.recyclerView.getAdapter();
            Fragment_lib_songs_list.this.recyclerView.setAdapter(adapter);
            // The replaced adapter's cursor is read no more.
            if(replaced != null) {
               ((adapter_details_recyclerview)replaced).getCursor().close();
            }
            if(index != -1) {
               Fragment_lib_songs_list.this.layoutManager.scrollToPositionWithOffset(index, top);
            }

         }
      }
   }
}
