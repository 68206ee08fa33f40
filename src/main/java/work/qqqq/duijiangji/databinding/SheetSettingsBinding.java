/*
 * Gives typed access to the views of the settings sheet layout, so callers can reach each button,
 * switch, slider and label without doing their own lookups. Both inflate overloads end in bind.
 * inflate builds the view tree from R.layout.sheet_settings, and bind finds all 25 child views by
 * id and passes them to the private constructor. If any one view is absent, no instance is created
 * and a NullPointerException names the first missing id, so every public field is non-null once a
 * binding exists.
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
import androidx.core.widget.NestedScrollView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.materialswitch.MaterialSwitch;
import com.google.android.material.slider.Slider;

import work.qqqq.duijiangji.R;

/**
 * Every field is final and set once in the constructor, so a binding stays tied to the one view
 * tree it was built from; to bind a different tree, call bind or inflate again.
 */
public final class SheetSettingsBinding implements ViewBinding {
  /**
   * Kept private and exposed through getRoot; it is the same View that was passed to bind, cast to
   * NestedScrollView.
   */
  @NonNull
  private final NestedScrollView rootView;

  @NonNull
  public final LinearLayout accentSwatchesContainer;

  @NonNull
  public final MaterialButton btnBindCustom;

  @NonNull
  public final MaterialButton btnBindPower;

  @NonNull
  public final MaterialButton btnBindVolDown;

  @NonNull
  public final MaterialButton btnBindVolUp;

  @NonNull
  public final MaterialButton btnCheckUpdate;

  /**
   * Typed as ImageView rather than MaterialButton, so only View and ImageView methods are
   * available on it without a cast; click listeners still work because they belong to View.
   */
  @NonNull
  public final ImageView btnCloseSheet;

  @NonNull
  public final MaterialButton btnGoPermissions;

  @NonNull
  public final MaterialButton btnRepeat1;

  @NonNull
  public final MaterialButton btnRepeat2;

  @NonNull
  public final MaterialButton btnRepeat3;

  @NonNull
  public final MaterialButton btnThemeAuto;

  @NonNull
  public final MaterialButton btnThemeDay;

  @NonNull
  public final MaterialButton btnThemeNight;

  @NonNull
  public final Slider sliderVolumeBoost;

  @NonNull
  public final MaterialSwitch swAutoPlay;

  @NonNull
  public final MaterialSwitch swHwKeyEnabled;

  @NonNull
  public final MaterialSwitch swLockscreenKeepAlive;

  @NonNull
  public final MaterialSwitch swTones;

  @NonNull
  public final MaterialSwitch swVibrate;

  @NonNull
  public final TextView tvAccentLabel;

  @NonNull
  public final TextView tvCurrentBoundKey;

  @NonNull
  public final TextView tvRepeatLabel;

  @NonNull
  public final TextView tvThemeDesc;

  @NonNull
  public final TextView tvVolumeBoostLabel;

  /**
   * Private so that bind is the only way to create an instance, and bind calls it only after every
   * lookup has returned non-null; the parameters follow the same order as the fields and the
   * lookups.
   */
  private SheetSettingsBinding(@NonNull NestedScrollView rootView,
      @NonNull LinearLayout accentSwatchesContainer, @NonNull MaterialButton btnBindCustom,
      @NonNull MaterialButton btnBindPower, @NonNull MaterialButton btnBindVolDown,
      @NonNull MaterialButton btnBindVolUp, @NonNull MaterialButton btnCheckUpdate,
      @NonNull ImageView btnCloseSheet, @NonNull MaterialButton btnGoPermissions,
      @NonNull MaterialButton btnRepeat1, @NonNull MaterialButton btnRepeat2,
      @NonNull MaterialButton btnRepeat3, @NonNull MaterialButton btnThemeAuto,
      @NonNull MaterialButton btnThemeDay, @NonNull MaterialButton btnThemeNight,
      @NonNull Slider sliderVolumeBoost, @NonNull MaterialSwitch swAutoPlay,
      @NonNull MaterialSwitch swHwKeyEnabled, @NonNull MaterialSwitch swLockscreenKeepAlive,
      @NonNull MaterialSwitch swTones, @NonNull MaterialSwitch swVibrate,
      @NonNull TextView tvAccentLabel, @NonNull TextView tvCurrentBoundKey,
      @NonNull TextView tvRepeatLabel, @NonNull TextView tvThemeDesc,
      @NonNull TextView tvVolumeBoostLabel) {
    this.rootView = rootView;
    this.accentSwatchesContainer = accentSwatchesContainer;
    this.btnBindCustom = btnBindCustom;
    this.btnBindPower = btnBindPower;
    this.btnBindVolDown = btnBindVolDown;
    this.btnBindVolUp = btnBindVolUp;
    this.btnCheckUpdate = btnCheckUpdate;
    this.btnCloseSheet = btnCloseSheet;
    this.btnGoPermissions = btnGoPermissions;
    this.btnRepeat1 = btnRepeat1;
    this.btnRepeat2 = btnRepeat2;
    this.btnRepeat3 = btnRepeat3;
    this.btnThemeAuto = btnThemeAuto;
    this.btnThemeDay = btnThemeDay;
    this.btnThemeNight = btnThemeNight;
    this.sliderVolumeBoost = sliderVolumeBoost;
    this.swAutoPlay = swAutoPlay;
    this.swHwKeyEnabled = swHwKeyEnabled;
    this.swLockscreenKeepAlive = swLockscreenKeepAlive;
    this.swTones = swTones;
    this.swVibrate = swVibrate;
    this.tvAccentLabel = tvAccentLabel;
    this.tvCurrentBoundKey = tvCurrentBoundKey;
    this.tvRepeatLabel = tvRepeatLabel;
    this.tvThemeDesc = tvThemeDesc;
    this.tvVolumeBoostLabel = tvVolumeBoostLabel;
  }

  /**
   * Narrows the ViewBinding return type to NestedScrollView, so callers can use scrolling methods
   * on the root without a cast.
   */
  @Override
  @NonNull
  public NestedScrollView getRoot() {
    return rootView;
  }

  /**
   * With a null parent, LayoutInflater ignores the layout attributes on the root element, since
   * there is no container to build layout params from, and nothing is attached.
   */
  @NonNull
  public static SheetSettingsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SheetSettingsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always inflates with attach set to false, even when attachToParent is true, so the call
    // returns the inflated root itself rather than the parent; a non-null parent is still used to
    // build the root's layout params.
    View root = inflater.inflate(R.layout.sheet_settings, parent, false);
    // When attaching, parent must be non-null because addView is called on it directly. The view
    // is added before bind runs, so a missing child id throws after the view is already in the
    // parent.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Accepts any view whose tree contains the listed ids. The root itself must be a
   * NestedScrollView, or the cast in the constructor call throws ClassCastException, and that
   * happens only after all lookups have succeeded.
   */
  @NonNull
  public static SheetSettingsBinding bind(@NonNull View rootView) {
    // Each lookup records its id first so a missing view can be reported by name.
    int id;
    // Any failed lookup jumps straight to the error path below, with id still holding the id that
    // failed. The success path returns from inside the block, so leaving the block always means a
    // view was missing.
    missingId: {
      id = R.id.accentSwatchesContainer;
      // Lookups run in field order and stop at the first null, so only the first absent view is
      // reported even if several are missing.
      LinearLayout accentSwatchesContainer = ViewBindings.findChildViewById(rootView, id);
      if (accentSwatchesContainer == null) {
        break missingId;
      }

      id = R.id.btnBindCustom;
      MaterialButton btnBindCustom = ViewBindings.findChildViewById(rootView, id);
      if (btnBindCustom == null) {
        break missingId;
      }

      id = R.id.btnBindPower;
      MaterialButton btnBindPower = ViewBindings.findChildViewById(rootView, id);
      if (btnBindPower == null) {
        break missingId;
      }

      id = R.id.btnBindVolDown;
      MaterialButton btnBindVolDown = ViewBindings.findChildViewById(rootView, id);
      if (btnBindVolDown == null) {
        break missingId;
      }

      id = R.id.btnBindVolUp;
      MaterialButton btnBindVolUp = ViewBindings.findChildViewById(rootView, id);
      if (btnBindVolUp == null) {
        break missingId;
      }

      id = R.id.btnCheckUpdate;
      MaterialButton btnCheckUpdate = ViewBindings.findChildViewById(rootView, id);
      if (btnCheckUpdate == null) {
        break missingId;
      }

      id = R.id.btnCloseSheet;
      ImageView btnCloseSheet = ViewBindings.findChildViewById(rootView, id);
      if (btnCloseSheet == null) {
        break missingId;
      }

      id = R.id.btnGoPermissions;
      MaterialButton btnGoPermissions = ViewBindings.findChildViewById(rootView, id);
      if (btnGoPermissions == null) {
        break missingId;
      }

      id = R.id.btnRepeat1;
      MaterialButton btnRepeat1 = ViewBindings.findChildViewById(rootView, id);
      if (btnRepeat1 == null) {
        break missingId;
      }

      id = R.id.btnRepeat2;
      MaterialButton btnRepeat2 = ViewBindings.findChildViewById(rootView, id);
      if (btnRepeat2 == null) {
        break missingId;
      }

      id = R.id.btnRepeat3;
      MaterialButton btnRepeat3 = ViewBindings.findChildViewById(rootView, id);
      if (btnRepeat3 == null) {
        break missingId;
      }

      id = R.id.btnThemeAuto;
      MaterialButton btnThemeAuto = ViewBindings.findChildViewById(rootView, id);
      if (btnThemeAuto == null) {
        break missingId;
      }

      id = R.id.btnThemeDay;
      MaterialButton btnThemeDay = ViewBindings.findChildViewById(rootView, id);
      if (btnThemeDay == null) {
        break missingId;
      }

      id = R.id.btnThemeNight;
      MaterialButton btnThemeNight = ViewBindings.findChildViewById(rootView, id);
      if (btnThemeNight == null) {
        break missingId;
      }

      id = R.id.sliderVolumeBoost;
      Slider sliderVolumeBoost = ViewBindings.findChildViewById(rootView, id);
      if (sliderVolumeBoost == null) {
        break missingId;
      }

      id = R.id.swAutoPlay;
      MaterialSwitch swAutoPlay = ViewBindings.findChildViewById(rootView, id);
      if (swAutoPlay == null) {
        break missingId;
      }

      id = R.id.swHwKeyEnabled;
      MaterialSwitch swHwKeyEnabled = ViewBindings.findChildViewById(rootView, id);
      if (swHwKeyEnabled == null) {
        break missingId;
      }

      id = R.id.swLockscreenKeepAlive;
      MaterialSwitch swLockscreenKeepAlive = ViewBindings.findChildViewById(rootView, id);
      if (swLockscreenKeepAlive == null) {
        break missingId;
      }

      // If swTones were the only view missing, the eighteen lookups before it succeed, id is left
      // as R.id.swTones, the error names that view, and the six lookups after it never run.
      id = R.id.swTones;
      MaterialSwitch swTones = ViewBindings.findChildViewById(rootView, id);
      if (swTones == null) {
        break missingId;
      }

      id = R.id.swVibrate;
      MaterialSwitch swVibrate = ViewBindings.findChildViewById(rootView, id);
      if (swVibrate == null) {
        break missingId;
      }

      id = R.id.tvAccentLabel;
      TextView tvAccentLabel = ViewBindings.findChildViewById(rootView, id);
      if (tvAccentLabel == null) {
        break missingId;
      }

      id = R.id.tvCurrentBoundKey;
      TextView tvCurrentBoundKey = ViewBindings.findChildViewById(rootView, id);
      if (tvCurrentBoundKey == null) {
        break missingId;
      }

      id = R.id.tvRepeatLabel;
      TextView tvRepeatLabel = ViewBindings.findChildViewById(rootView, id);
      if (tvRepeatLabel == null) {
        break missingId;
      }

      id = R.id.tvThemeDesc;
      TextView tvThemeDesc = ViewBindings.findChildViewById(rootView, id);
      if (tvThemeDesc == null) {
        break missingId;
      }

      id = R.id.tvVolumeBoostLabel;
      TextView tvVolumeBoostLabel = ViewBindings.findChildViewById(rootView, id);
      if (tvVolumeBoostLabel == null) {
        break missingId;
      }

      // Reached only when all 25 lookups returned non-null, which is what allows every field to
      // carry @NonNull.
      return new SheetSettingsBinding((NestedScrollView) rootView, accentSwatchesContainer,
          btnBindCustom, btnBindPower, btnBindVolDown, btnBindVolUp, btnCheckUpdate, btnCloseSheet,
          btnGoPermissions, btnRepeat1, btnRepeat2, btnRepeat3, btnThemeAuto, btnThemeDay,
          btnThemeNight, sliderVolumeBoost, swAutoPlay, swHwKeyEnabled, swLockscreenKeepAlive,
          swTones, swVibrate, tvAccentLabel, tvCurrentBoundKey, tvRepeatLabel, tvThemeDesc,
          tvVolumeBoostLabel);
    }
    // getResourceName turns the numeric id into its full resource name, in the form
    // package:id/entry, so the message shows which view is missing rather than a bare integer.
    String missingId = rootView.getResources().getResourceName(id);
    // The missing view surfaces here, at bind time, rather than later when a caller reads a field.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
