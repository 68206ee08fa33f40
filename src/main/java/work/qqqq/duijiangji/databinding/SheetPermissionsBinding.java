/*
 * Holds typed references to the close button, the setup guide button and the two permission
 * containers of the permissions sheet layout. The inflate methods build the layout and pass its
 * root to bind, which finds all four views before the private constructor stores them; bind can
 * also be used on a tree inflated elsewhere. A missing view, or a root that is not a
 * NestedScrollView, stops bind with an exception instead of producing a binding.
 */
package work.qqqq.duijiangji.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.widget.NestedScrollView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;

import work.qqqq.duijiangji.R;

public final class SheetPermissionsBinding implements ViewBinding {
  @NonNull
  private final NestedScrollView rootView;

  @NonNull
  public final ImageView btnCloseSheet;

  @NonNull
  public final MaterialButton btnOpenSetupGuide;

  /**
   * Both containers are LinearLayouts, so callers can add child views to them at runtime; the
   * binding itself never adds or clears any.
   */
  @NonNull
  public final LinearLayout optionalPermsContainer;

  @NonNull
  public final LinearLayout requiredPermsContainer;

  private SheetPermissionsBinding(@NonNull NestedScrollView rootView,
      @NonNull ImageView btnCloseSheet, @NonNull MaterialButton btnOpenSetupGuide,
      @NonNull LinearLayout optionalPermsContainer, @NonNull LinearLayout requiredPermsContainer) {
    this.rootView = rootView;
    this.btnCloseSheet = btnCloseSheet;
    this.btnOpenSetupGuide = btnOpenSetupGuide;
    this.optionalPermsContainer = optionalPermsContainer;
    this.requiredPermsContainer = requiredPermsContainer;
  }

  @Override
  @NonNull
  public NestedScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static SheetPermissionsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SheetPermissionsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent supplies layout params but attaching is deferred. With attachToParent true,
    // parent must be non-null, since addView is called on it directly.
    View root = inflater.inflate(R.layout.sheet_permissions, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SheetPermissionsBinding bind(@NonNull View rootView) {
    // Looks up each required child view; the first missing one is reported by its ID.
    int id;
    // A failed lookup breaks here with id set to that view's ID; because lookups run in the listed
    // order, only the first absent view is reported.
    missingId: {
      id = R.id.btnCloseSheet;
      ImageView btnCloseSheet = ViewBindings.findChildViewById(rootView, id);
      if (btnCloseSheet == null) {
        break missingId;
      }

      id = R.id.btnOpenSetupGuide;
      MaterialButton btnOpenSetupGuide = ViewBindings.findChildViewById(rootView, id);
      if (btnOpenSetupGuide == null) {
        break missingId;
      }

      id = R.id.optionalPermsContainer;
      LinearLayout optionalPermsContainer = ViewBindings.findChildViewById(rootView, id);
      if (optionalPermsContainer == null) {
        break missingId;
      }

      id = R.id.requiredPermsContainer;
      LinearLayout requiredPermsContainer = ViewBindings.findChildViewById(rootView, id);
      if (requiredPermsContainer == null) {
        break missingId;
      }

      // The cast throws ClassCastException if the given root is not a NestedScrollView, even when
      // all four children were found.
      return new SheetPermissionsBinding((NestedScrollView) rootView, btnCloseSheet,
          btnOpenSetupGuide, optionalPermsContainer, requiredPermsContainer);
    }
    // Converts the ID into its package:type/entry resource name for the exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
