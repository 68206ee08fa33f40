/*
 * Holds typed references to the views of the schedule voice sheet: preset and custom time buttons,
 * record, preview and submit buttons, status texts and a container for pending items. inflate
 * builds the layout and hands the root to bind, which resolves fifteen child views and the root
 * itself before the private constructor stores them. The root is a NestedScrollView and is also
 * exposed as schedScrollView, so both names refer to one object. Any missing view stops bind with
 * an exception that names that view's ID.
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

import work.qqqq.duijiangji.R;

public final class SheetScheduleVoiceBinding implements ViewBinding {
  @NonNull
  private final NestedScrollView rootView;

  @NonNull
  public final ImageView btnCloseSheet;

  @NonNull
  public final MaterialButton btnPickCustomTime;

  /**
   * The preset buttons are three separate fields; nothing here groups them, so any exclusive
   * selection among them is left to the caller.
   */
  @NonNull
  public final MaterialButton btnPreset10m;

  @NonNull
  public final MaterialButton btnPreset1h;

  @NonNull
  public final MaterialButton btnPreset30m;

  @NonNull
  public final MaterialButton btnSchedPreview;

  @NonNull
  public final MaterialButton btnSchedRecord;

  @NonNull
  public final MaterialButton btnSubmitSchedule;

  @NonNull
  public final MaterialButton btnVoiceSetTime;

  @NonNull
  public final LinearLayout pendingSchedContainer;

  /**
   * This is not a separate child view: bind assigns the root here, so scrolling through this field
   * scrolls the same view that getRoot returns.
   */
  @NonNull
  public final NestedScrollView schedScrollView;

  @NonNull
  public final TextView tvPendingSchedTitle;

  @NonNull
  public final TextView tvSchedRecStatus;

  @NonNull
  public final TextView tvSelectedSendTime;

  @NonNull
  public final TextView tvSubmitHint;

  @NonNull
  public final TextView tvVoiceTimeResult;

  /**
   * Takes rootView and schedScrollView as separate parameters, although bind always passes the
   * same object for both.
   */
  private SheetScheduleVoiceBinding(@NonNull NestedScrollView rootView,
      @NonNull ImageView btnCloseSheet, @NonNull MaterialButton btnPickCustomTime,
      @NonNull MaterialButton btnPreset10m, @NonNull MaterialButton btnPreset1h,
      @NonNull MaterialButton btnPreset30m, @NonNull MaterialButton btnSchedPreview,
      @NonNull MaterialButton btnSchedRecord, @NonNull MaterialButton btnSubmitSchedule,
      @NonNull MaterialButton btnVoiceSetTime, @NonNull LinearLayout pendingSchedContainer,
      @NonNull NestedScrollView schedScrollView, @NonNull TextView tvPendingSchedTitle,
      @NonNull TextView tvSchedRecStatus, @NonNull TextView tvSelectedSendTime,
      @NonNull TextView tvSubmitHint, @NonNull TextView tvVoiceTimeResult) {
    this.rootView = rootView;
    this.btnCloseSheet = btnCloseSheet;
    this.btnPickCustomTime = btnPickCustomTime;
    this.btnPreset10m = btnPreset10m;
    this.btnPreset1h = btnPreset1h;
    this.btnPreset30m = btnPreset30m;
    this.btnSchedPreview = btnSchedPreview;
    this.btnSchedRecord = btnSchedRecord;
    this.btnSubmitSchedule = btnSubmitSchedule;
    this.btnVoiceSetTime = btnVoiceSetTime;
    this.pendingSchedContainer = pendingSchedContainer;
    this.schedScrollView = schedScrollView;
    this.tvPendingSchedTitle = tvPendingSchedTitle;
    this.tvSchedRecStatus = tvSchedRecStatus;
    this.tvSelectedSendTime = tvSelectedSendTime;
    this.tvSubmitHint = tvSubmitHint;
    this.tvVoiceTimeResult = tvVoiceTimeResult;
  }

  @Override
  @NonNull
  public NestedScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static SheetScheduleVoiceBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SheetScheduleVoiceBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated with the parent for layout params but not attached. attachToParent true requires a
    // non-null parent, since addView is called on it directly.
    View root = inflater.inflate(R.layout.sheet_schedule_voice, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SheetScheduleVoiceBinding bind(@NonNull View rootView) {
    // Looks up each required child view; the first missing one is reported by its ID.
    int id;
    // Each break leaves id at the ID of the view that was not found; the lookup order decides
    // which one is reported when several are absent.
    missingId: {
      id = R.id.btnCloseSheet;
      ImageView btnCloseSheet = ViewBindings.findChildViewById(rootView, id);
      if (btnCloseSheet == null) {
        break missingId;
      }

      id = R.id.btnPickCustomTime;
      MaterialButton btnPickCustomTime = ViewBindings.findChildViewById(rootView, id);
      if (btnPickCustomTime == null) {
        break missingId;
      }

      id = R.id.btnPreset10m;
      MaterialButton btnPreset10m = ViewBindings.findChildViewById(rootView, id);
      if (btnPreset10m == null) {
        break missingId;
      }

      id = R.id.btnPreset1h;
      MaterialButton btnPreset1h = ViewBindings.findChildViewById(rootView, id);
      if (btnPreset1h == null) {
        break missingId;
      }

      id = R.id.btnPreset30m;
      MaterialButton btnPreset30m = ViewBindings.findChildViewById(rootView, id);
      if (btnPreset30m == null) {
        break missingId;
      }

      id = R.id.btnSchedPreview;
      MaterialButton btnSchedPreview = ViewBindings.findChildViewById(rootView, id);
      if (btnSchedPreview == null) {
        break missingId;
      }

      id = R.id.btnSchedRecord;
      MaterialButton btnSchedRecord = ViewBindings.findChildViewById(rootView, id);
      if (btnSchedRecord == null) {
        break missingId;
      }

      id = R.id.btnSubmitSchedule;
      MaterialButton btnSubmitSchedule = ViewBindings.findChildViewById(rootView, id);
      if (btnSubmitSchedule == null) {
        break missingId;
      }

      id = R.id.btnVoiceSetTime;
      MaterialButton btnVoiceSetTime = ViewBindings.findChildViewById(rootView, id);
      if (btnVoiceSetTime == null) {
        break missingId;
      }

      id = R.id.pendingSchedContainer;
      LinearLayout pendingSchedContainer = ViewBindings.findChildViewById(rootView, id);
      if (pendingSchedContainer == null) {
        break missingId;
      }

      // The root is cast rather than looked up, because this scroll view is the root itself. A
      // root of another type throws ClassCastException here, but only after the ten lookups above
      // have succeeded.
      NestedScrollView schedScrollView = (NestedScrollView) rootView;

      id = R.id.tvPendingSchedTitle;
      TextView tvPendingSchedTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvPendingSchedTitle == null) {
        break missingId;
      }

      id = R.id.tvSchedRecStatus;
      TextView tvSchedRecStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvSchedRecStatus == null) {
        break missingId;
      }

      id = R.id.tvSelectedSendTime;
      TextView tvSelectedSendTime = ViewBindings.findChildViewById(rootView, id);
      if (tvSelectedSendTime == null) {
        break missingId;
      }

      id = R.id.tvSubmitHint;
      TextView tvSubmitHint = ViewBindings.findChildViewById(rootView, id);
      if (tvSubmitHint == null) {
        break missingId;
      }

      id = R.id.tvVoiceTimeResult;
      TextView tvVoiceTimeResult = ViewBindings.findChildViewById(rootView, id);
      if (tvVoiceTimeResult == null) {
        break missingId;
      }

      // The root is cast again for the rootView argument; the earlier cast has already succeeded,
      // so this one cannot fail.
      return new SheetScheduleVoiceBinding((NestedScrollView) rootView, btnCloseSheet,
          btnPickCustomTime, btnPreset10m, btnPreset1h, btnPreset30m, btnSchedPreview,
          btnSchedRecord, btnSubmitSchedule, btnVoiceSetTime, pendingSchedContainer, schedScrollView,
          tvPendingSchedTitle, tvSchedRecStatus, tvSelectedSendTime, tvSubmitHint,
          tvVoiceTimeResult);
    }
    // Builds the message from the full resource name of the missing ID. For example, if
    // tvSubmitHint is the first absent view, the message names tvSubmitHint.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
