/*
 * Holds typed references to the views of the group search sheet: a close button, a query field, a
 * search button, a hint text and a results container. Unlike the other sheets, this layout has a
 * LinearLayout root, so getRoot and the cast in bind use that type. inflate builds the layout and
 * passes the root to bind, which finds all five views before the private constructor stores them,
 * or throws if one is missing.
 */
package work.qqqq.duijiangji.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;

import work.qqqq.duijiangji.R;

public final class SheetSearchGroupBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView btnCloseSheet;

  @NonNull
  public final MaterialButton btnDoSearch;

  /**
   * bind assigns the found view to a TextInputEditText, so a view that is not one under this ID
   * makes bind throw ClassCastException.
   */
  @NonNull
  public final TextInputEditText etSearchQuery;

  /**
   * The binding never adds or clears children of this container; filling it is left to the code
   * that uses the binding.
   */
  @NonNull
  public final LinearLayout searchResultsContainer;

  @NonNull
  public final TextView tvSearchHint;

  private SheetSearchGroupBinding(@NonNull LinearLayout rootView, @NonNull ImageView btnCloseSheet,
      @NonNull MaterialButton btnDoSearch, @NonNull TextInputEditText etSearchQuery,
      @NonNull LinearLayout searchResultsContainer, @NonNull TextView tvSearchHint) {
    this.rootView = rootView;
    this.btnCloseSheet = btnCloseSheet;
    this.btnDoSearch = btnDoSearch;
    this.etSearchQuery = etSearchQuery;
    this.searchResultsContainer = searchResultsContainer;
    this.tvSearchHint = tvSearchHint;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static SheetSearchGroupBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SheetSearchGroupBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is used only to build layout params here. attachToParent true requires a non-null
    // parent, because addView is called on it.
    View root = inflater.inflate(R.layout.sheet_search_group, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SheetSearchGroupBinding bind(@NonNull View rootView) {
    // Looks up each required child view; the first missing one is reported by its ID.
    int id;
    // A failed lookup breaks out with id still set to that view's ID, so the error names the first
    // absent view in lookup order.
    missingId: {
      id = R.id.btnCloseSheet;
      ImageView btnCloseSheet = ViewBindings.findChildViewById(rootView, id);
      if (btnCloseSheet == null) {
        break missingId;
      }

      id = R.id.btnDoSearch;
      MaterialButton btnDoSearch = ViewBindings.findChildViewById(rootView, id);
      if (btnDoSearch == null) {
        break missingId;
      }

      id = R.id.etSearchQuery;
      TextInputEditText etSearchQuery = ViewBindings.findChildViewById(rootView, id);
      if (etSearchQuery == null) {
        break missingId;
      }

      id = R.id.searchResultsContainer;
      LinearLayout searchResultsContainer = ViewBindings.findChildViewById(rootView, id);
      if (searchResultsContainer == null) {
        break missingId;
      }

      id = R.id.tvSearchHint;
      TextView tvSearchHint = ViewBindings.findChildViewById(rootView, id);
      if (tvSearchHint == null) {
        break missingId;
      }

      // Casting the root to LinearLayout throws ClassCastException for a root of another type, and
      // only after all five lookups have succeeded.
      return new SheetSearchGroupBinding((LinearLayout) rootView, btnCloseSheet, btnDoSearch,
          etSearchQuery, searchResultsContainer, tvSearchHint);
    }
    // Turns the numeric ID into its full package:type/entry resource name, so the thrown message
    // names the missing view.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
