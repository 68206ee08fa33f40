/*
 * Binds the system message item layout, a FrameLayout root holding one TextView found by id.
 * inflate builds the view without attaching it, adds it to the parent only when asked, then hands
 * it to bind, which either returns the binding or throws naming the missing view.
 */
package work.qqqq.duijiangji.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import work.qqqq.duijiangji.R;

public final class ItemMessageSystemBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final TextView tvSystemMsg;

  private ItemMessageSystemBinding(@NonNull FrameLayout rootView, @NonNull TextView tvSystemMsg) {
    this.rootView = rootView;
    this.tvSystemMsg = tvSystemMsg;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemMessageSystemBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemMessageSystemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater never attaches the view itself; attachToParent alone decides whether addView
    // runs.
    View root = inflater.inflate(R.layout.item_message_system, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemMessageSystemBinding bind(@NonNull View rootView) {
    // On the first missing child, id holds its resource id for the error message.
    int id;
    missingId: {
      id = R.id.tvSystemMsg;
      TextView tvSystemMsg = ViewBindings.findChildViewById(rootView, id);
      if (tvSystemMsg == null) {
        break missingId;
      }

      // The root is cast here rather than checked first, so a root that is not a FrameLayout
      // throws ClassCastException only after the child was found.
      return new ItemMessageSystemBinding((FrameLayout) rootView, tvSystemMsg);
    }
    // With one required child, this message can only name tvSystemMsg.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
