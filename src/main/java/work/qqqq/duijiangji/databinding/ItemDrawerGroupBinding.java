/*
 * Wraps an inflated drawer group row so callers reach its root and four text views through typed
 * fields instead of repeated lookups. Both inflate overloads build the view from the layout
 * resource and pass it to bind. Callers can also pass an existing view to bind directly. bind
 * finds each child by id and builds the instance, or throws on the first child it cannot find.
 */
package work.qqqq.duijiangji.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import work.qqqq.duijiangji.R;

public final class ItemDrawerGroupBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout groupRowRoot;

  @NonNull
  public final TextView tvGroupCode;

  @NonNull
  public final TextView tvGroupName;

  @NonNull
  public final TextView tvGroupPreview;

  @NonNull
  public final TextView tvPendingBadge;

  /**
   * Only bind calls this, and only after every child lookup succeeded, so each field holds a
   * non-null view.
   */
  private ItemDrawerGroupBinding(@NonNull LinearLayout rootView, @NonNull LinearLayout groupRowRoot,
      @NonNull TextView tvGroupCode, @NonNull TextView tvGroupName,
      @NonNull TextView tvGroupPreview, @NonNull TextView tvPendingBadge) {
    this.rootView = rootView;
    this.groupRowRoot = groupRowRoot;
    this.tvGroupCode = tvGroupCode;
    this.tvGroupName = tvGroupName;
    this.tvGroupPreview = tvGroupPreview;
    this.tvPendingBadge = tvPendingBadge;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemDrawerGroupBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemDrawerGroupBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false keeps the inflater from attaching, though the root's layout params still come
    // from parent; attaching then happens once, below, only when requested.
    View root = inflater.inflate(R.layout.item_drawer_group, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemDrawerGroupBinding bind(@NonNull View rootView) {
    // On the first missing child, id holds its resource id for the error message.
    int id;
    missingId: {
      // The root itself is the group row, so groupRowRoot and rootView refer to the same view; a
      // root that is not a LinearLayout fails this cast with ClassCastException.
      LinearLayout groupRowRoot = (LinearLayout) rootView;

      id = R.id.tvGroupCode;
      TextView tvGroupCode = ViewBindings.findChildViewById(rootView, id);
      if (tvGroupCode == null) {
        break missingId;
      }

      id = R.id.tvGroupName;
      TextView tvGroupName = ViewBindings.findChildViewById(rootView, id);
      if (tvGroupName == null) {
        break missingId;
      }

      id = R.id.tvGroupPreview;
      TextView tvGroupPreview = ViewBindings.findChildViewById(rootView, id);
      if (tvGroupPreview == null) {
        break missingId;
      }

      id = R.id.tvPendingBadge;
      TextView tvPendingBadge = ViewBindings.findChildViewById(rootView, id);
      if (tvPendingBadge == null) {
        break missingId;
      }

      return new ItemDrawerGroupBinding((LinearLayout) rootView, groupRowRoot, tvGroupCode,
          tvGroupName, tvGroupPreview, tvPendingBadge);
    }
    // Reached only through a break, so id names the first child not found; for example, if
    // tvGroupCode resolved but tvGroupName did not, the message names tvGroupName.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
