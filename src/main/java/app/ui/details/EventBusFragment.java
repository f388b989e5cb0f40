package app.ui.details;

import android.content.Context;

import androidx.fragment.app.Fragment;

import i.a.a.c_2;

public class EventBusFragment extends Fragment {
  /**
   * ComposerListFragment sets this after a load completes, and onViewCreated skips the first load
   * while it is true.
   */
  public boolean dataLoaded;

  @Override
  public void onAttach(Context context) {
    super.onAttach(context);
    c_2.b().j(this);
  }

  @Override
  public void onDetach() {
    c_2.b().l(this);
    super.onDetach();
  }
}
