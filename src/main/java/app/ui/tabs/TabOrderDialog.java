/*
 * Lets the user reorder the library tabs by dragging rows in a dialog. The adapter receives the
 * saved tab ids and this dialog as its drag listener. onDragStart hands the row to the
 * ItemTouchHelper, which moves items through ItemMoveCallback. OK saves the adapter's current
 * order under "key_dragordrnv2", dismisses and posts "tbordrchnge" on the EventBus; Cancel only
 * dismisses.
 */
package app.ui.tabs;

import android.app.DialogFragment;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.music.player.core.adapters.OrderAdapter;

import app.dragsort.listener.DragStartListener;
import app.dragsort.listener.ItemMoveCallback;

import org.greenrobot.eventbus.EventBus;

import obsarix.mp3player.mp3cutter.ringtonemaker.MyApplication;
import obsarix.mp3player.mp3cutter.ringtonemaker.R;

public class TabOrderDialog extends DialogFragment implements DragStartListener {
    public OrderAdapter adapter;
    public ItemTouchHelper touchHelper;
    public SharedPreferences preferences;

    @Override
    public void onDragStart(RecyclerView.ViewHolder viewHolder) {
        // touchHelper is assigned in onCreateView, so drags can only begin once the view exists.
        this.touchHelper.startDrag(viewHolder);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater layoutInflater, @Nullable ViewGroup viewGroup, @Nullable Bundle bundle) {
        View view = layoutInflater.inflate(R.layout.tab_order, viewGroup, false);
        if (this.preferences == null) {
            this.preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        }
        RecyclerView recyclerView = view.findViewById(R.id.recycler_view_ordr);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        view.findViewById(R.id.ok_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Saves the tab order as a comma-separated list.
                int i = 0;
                // Commas go only between elements. For example, {11, 20, 31} becomes "11,20,31",
                // and an empty order is stored as an empty string.
                int[] order = adapter.tabOrder;
                StringBuilder stringBuilder = new StringBuilder();
                while (i < order.length) {
                    if (i != order.length - 1) {
                        stringBuilder.append(order[i]);
                        stringBuilder.append(",");
                    } else {
                        stringBuilder.append(order[i]);
                    }
                    i++;
                }
                // commit writes synchronously, so the new order is stored before the change event
                // is posted below.
                preferences.edit().putString("key_dragordrnv2", stringBuilder.toString()).commit();
                getDialog().dismiss();
                EventBus.getDefault().post("tbordrchnge");
            }
        });
        view.findViewById(R.id.cancel_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getDialog().dismiss();
            }
        });
        // Created after the button listeners are set, which is fine because those listeners read
        // the adapter only when clicked.
        this.adapter = new OrderAdapter(getActivity(), MyApplication.getSavedIndices(), this);
        this.touchHelper = new ItemTouchHelper(new ItemMoveCallback(this.adapter));
        this.touchHelper.attachToRecyclerView(recyclerView);
        recyclerView.setAdapter(this.adapter);
        return view;
    }
}
