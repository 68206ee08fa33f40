/*
 * Binds the eight views of the setup guide sheet layout to typed fields. inflate builds the tree
 * from R.layout.sheet_setup_guide and passes it to bind, which looks up each view by id and either
 * returns a complete binding or throws a NullPointerException naming the first missing id. Its
 * root is also a NestedScrollView, and it follows the same flow as the settings sheet binding.
 */
package work.qqqq.duijiangji.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.widget.NestedScrollView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;

import work.qqqq.duijiangji.R;

public final class SheetSetupGuideBinding implements ViewBinding {
  @NonNull
  private final NestedScrollView rootView;

  @NonNull
  public final ImageView btnCloseSheet;

  @NonNull
  public final MaterialButton btnGuideAccessibility;

  @NonNull
  public final MaterialButton btnGuideAppDetails;

  @NonNull
  public final MaterialButton btnGuideBatteryOpt;

  @NonNull
  public final MaterialButton btnGuideBgRun;

  @NonNull
  public final MaterialButton btnGuideNotifSettings;

  @NonNull
  public final TextView tvGuidePart1Title;

  @NonNull
  public final TextView tvGuidePart2Title;

  /**
   * Private so that bind, after checking that every view exists, is the only way to create an
   * instance; parameter order matches the order of the lookups.
   */
  private SheetSetupGuideBinding(@NonNull NestedScrollView rootView,
      @NonNull ImageView btnCloseSheet, @NonNull MaterialButton btnGuideAccessibility,
      @NonNull MaterialButton btnGuideAppDetails, @NonNull MaterialButton btnGuideBatteryOpt,
      @NonNull MaterialButton btnGuideBgRun, @NonNull MaterialButton btnGuideNotifSettings,
      @NonNull TextView tvGuidePart1Title, @NonNull TextView tvGuidePart2Title) {
    this.rootView = rootView;
    this.btnCloseSheet = btnCloseSheet;
    this.btnGuideAccessibility = btnGuideAccessibility;
    this.btnGuideAppDetails = btnGuideAppDetails;
    this.btnGuideBatteryOpt = btnGuideBatteryOpt;
    this.btnGuideBgRun = btnGuideBgRun;
    this.btnGuideNotifSettings = btnGuideNotifSettings;
    this.tvGuidePart1Title = tvGuidePart1Title;
    this.tvGuidePart2Title = tvGuidePart2Title;
  }

  /**
   * Returns the root as NestedScrollView, so callers get its scrolling methods without casting.
   */
  @Override
  @NonNull
  public NestedScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static SheetSetupGuideBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SheetSetupGuideBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates without attaching, so the inflated root is returned even when a parent is given;
    // the parent only supplies layout params for the root.
    View root = inflater.inflate(R.layout.sheet_setup_guide, parent, false);
    // Needs a non-null parent when attachToParent is true, because addView is called on it. The
    // view is attached before bind checks its children.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * The cast to NestedScrollView happens only after all eight lookups succeed, so a root of
   * another type fails with ClassCastException rather than the missing-view error.
   */
  @NonNull
  public static SheetSetupGuideBinding bind(@NonNull View rootView) {
    // Each lookup records its id first so a missing view can be reported by name.
    int id;
    // A failed lookup breaks out of this block with id holding the failing id; a full success
    // returns from inside it, so the code after the block runs only on failure.
    missingId: {
      id = R.id.btnCloseSheet;
      ImageView btnCloseSheet = ViewBindings.findChildViewById(rootView, id);
      if (btnCloseSheet == null) {
        break missingId;
      }

      id = R.id.btnGuideAccessibility;
      MaterialButton btnGuideAccessibility = ViewBindings.findChildViewById(rootView, id);
      if (btnGuideAccessibility == null) {
        break missingId;
      }

      id = R.id.btnGuideAppDetails;
      MaterialButton btnGuideAppDetails = ViewBindings.findChildViewById(rootView, id);
      if (btnGuideAppDetails == null) {
        break missingId;
      }

      id = R.id.btnGuideBatteryOpt;
      MaterialButton btnGuideBatteryOpt = ViewBindings.findChildViewById(rootView, id);
      if (btnGuideBatteryOpt == null) {
        break missingId;
      }

      id = R.id.btnGuideBgRun;
      MaterialButton btnGuideBgRun = ViewBindings.findChildViewById(rootView, id);
      if (btnGuideBgRun == null) {
        break missingId;
      }

      id = R.id.btnGuideNotifSettings;
      MaterialButton btnGuideNotifSettings = ViewBindings.findChildViewById(rootView, id);
      if (btnGuideNotifSettings == null) {
        break missingId;
      }

      id = R.id.tvGuidePart1Title;
      TextView tvGuidePart1Title = ViewBindings.findChildViewById(rootView, id);
      if (tvGuidePart1Title == null) {
        break missingId;
      }

      // This is the last of the eight checks: if only this view were missing, the seven lookups
      // before it succeed and the error names R.id.tvGuidePart2Title.
      id = R.id.tvGuidePart2Title;
      TextView tvGuidePart2Title = ViewBindings.findChildViewById(rootView, id);
      if (tvGuidePart2Title == null) {
        break missingId;
      }

      return new SheetSetupGuideBinding((NestedScrollView) rootView, btnCloseSheet,
          btnGuideAccessibility, btnGuideAppDetails, btnGuideBatteryOpt, btnGuideBgRun,
          btnGuideNotifSettings, tvGuidePart1Title, tvGuidePart2Title);
    }
    // getResourceName maps the stored numeric id to its full resource name, so the exception
    // identifies the view without the caller decoding an integer.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
