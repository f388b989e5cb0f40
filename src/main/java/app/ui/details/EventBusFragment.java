/*
 * A fragment base class that registers itself with the default EventBus from attach to detach, so
 * subclass @Subscribe methods get events only while attached. It also holds a dataLoaded flag that
 * subclasses set, and returns the host activity through getLifecycleActivity.
 */
package app.ui.details;

import android.content.Context;

import androidx.fragment.app.Fragment;

import org.greenrobot.eventbus.EventBus;

public class EventBusFragment extends Fragment {
  public boolean dataLoaded;

  @Override
  public void onAttach(Context context) {
    super.onAttach(context);
    EventBus.getDefault().register(this);
  }

  @Override
  public void onDetach() {
    EventBus.getDefault().unregister(this);
    super.onDetach();
  }

  /** The hosting activity (the name the screens and their listeners call). */
  public final androidx.fragment.app.FragmentActivity getLifecycleActivity() {
    return getActivity();
  }
}
