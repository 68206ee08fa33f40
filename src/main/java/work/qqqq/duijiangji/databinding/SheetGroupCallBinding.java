/*
 * Wraps the sheet_group_call layout in an object holding its LinearLayout root and twenty-four
 * required children: FrameLayouts, LinearLayouts, TextViews, ImageViews, a Slider, a
 * MaterialButton and one plain View. Callers get an instance from inflate, which inflates the
 * layout and then calls bind, or from bind with a root inflated elsewhere. bind resolves the
 * children one by one in alphabetical order of field name. If any child is missing it stops at
 * once and throws, so a returned instance always has every field set.
 */
package work.qqqq.duijiangji.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.slider.Slider;

import work.qqqq.duijiangji.R;

public final class SheetGroupCallBinding implements ViewBinding {
  /**
   * Not public; getRoot is the only accessor and returns this same reference.
   */
  private final LinearLayout rootView;

  public final FrameLayout btnCallHangupBg;

  public final LinearLayout btnCallHangupWrap;

  /**
   * btnCallMinimize and btnCallVolumeReset are typed TextView, so bind only requires a TextView or
   * subclass under those ids and callers get TextView's API.
   */
  public final TextView btnCallMinimize;

  public final FrameLayout btnCallMuteBg;

  public final LinearLayout btnCallMuteWrap;

  public final FrameLayout btnCallSpeakerBg;

  public final LinearLayout btnCallSpeakerWrap;

  public final TextView btnCallVolumeReset;

  public final MaterialButton btnJoinOrStartCall;

  public final LinearLayout callActiveControls;

  public final LinearLayout callParticipantsContainer;

  public final LinearLayout callPreJoinControls;

  public final LinearLayout callVolumeCard;

  /**
   * Typed as plain View, so bind accepts any view class under this id and callers get only View
   * methods.
   */
  public final View dotCallStatus;

  public final ImageView ivCallMute;

  public final ImageView ivCallSpeaker;

  /**
   * Comes from the Material components library; bind fails with ClassCastException if the view
   * under this id is not a Slider.
   */
  public final Slider sliderCallVolume;

  public final TextView tvCallMuteLabel;

  public final TextView tvCallMuteMemberHint;

  public final TextView tvCallPrivacyHint;

  public final TextView tvCallSheetSub;

  public final TextView tvCallSheetTitle;

  public final TextView tvCallSpeakerLabel;

  public final TextView tvCallVolumeValue;

  /**
   * Private: instances come only from bind, which passes each argument only after its lookup
   * returned non-null.
   */
  private SheetGroupCallBinding(@NonNull LinearLayout rootView,
      @NonNull FrameLayout btnCallHangupBg, @NonNull LinearLayout btnCallHangupWrap,
      @NonNull TextView btnCallMinimize, @NonNull FrameLayout btnCallMuteBg,
      @NonNull LinearLayout btnCallMuteWrap, @NonNull FrameLayout btnCallSpeakerBg,
      @NonNull LinearLayout btnCallSpeakerWrap, @NonNull TextView btnCallVolumeReset,
      @NonNull MaterialButton btnJoinOrStartCall, @NonNull LinearLayout callActiveControls,
      @NonNull LinearLayout callParticipantsContainer, @NonNull LinearLayout callPreJoinControls,
      @NonNull LinearLayout callVolumeCard, @NonNull View dotCallStatus,
      @NonNull ImageView ivCallMute, @NonNull ImageView ivCallSpeaker,
      @NonNull Slider sliderCallVolume, @NonNull TextView tvCallMuteLabel,
      @NonNull TextView tvCallMuteMemberHint, @NonNull TextView tvCallPrivacyHint,
      @NonNull TextView tvCallSheetSub, @NonNull TextView tvCallSheetTitle,
      @NonNull TextView tvCallSpeakerLabel, @NonNull TextView tvCallVolumeValue) {
    this.rootView = rootView;
    this.btnCallHangupBg = btnCallHangupBg;
    this.btnCallHangupWrap = btnCallHangupWrap;
    this.btnCallMinimize = btnCallMinimize;
    this.btnCallMuteBg = btnCallMuteBg;
    this.btnCallMuteWrap = btnCallMuteWrap;
    this.btnCallSpeakerBg = btnCallSpeakerBg;
    this.btnCallSpeakerWrap = btnCallSpeakerWrap;
    this.btnCallVolumeReset = btnCallVolumeReset;
    this.btnJoinOrStartCall = btnJoinOrStartCall;
    this.callActiveControls = callActiveControls;
    this.callParticipantsContainer = callParticipantsContainer;
    this.callPreJoinControls = callPreJoinControls;
    this.callVolumeCard = callVolumeCard;
    this.dotCallStatus = dotCallStatus;
    this.ivCallMute = ivCallMute;
    this.ivCallSpeaker = ivCallSpeaker;
    this.sliderCallVolume = sliderCallVolume;
    this.tvCallMuteLabel = tvCallMuteLabel;
    this.tvCallMuteMemberHint = tvCallMuteMemberHint;
    this.tvCallPrivacyHint = tvCallPrivacyHint;
    this.tvCallSheetSub = tvCallSheetSub;
    this.tvCallSheetTitle = tvCallSheetTitle;
    this.tvCallSpeakerLabel = tvCallSpeakerLabel;
    this.tvCallVolumeValue = tvCallVolumeValue;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static SheetGroupCallBinding inflate(@NonNull LayoutInflater inflater) {
    // Delegates with a null parent and no attachment, so the returned root carries no parent
    // layout parameters.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SheetGroupCallBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always inflates unattached, so the result is the layout's own root even when a parent is
    // given; the parent only lends its layout parameters.
    View root = inflater.inflate(R.layout.sheet_group_call, parent, false);
    if (attachToParent) {
      // Manual attachment; a true flag with a null parent throws NullPointerException before any
      // lookup.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SheetGroupCallBinding bind(@NonNull View rootView) {
    // Each lookup breaks out with the id of the first missing view.
    int id;
    // Every path through this block either returns or breaks, so the code after it runs only when
    // a lookup failed.
    missingId: {
      // Order matters only for error reporting: with both ivCallMute and tvCallMuteLabel absent,
      // the break happens at ivCallMute, the fifteenth lookup, and tvCallMuteLabel is never tried.
      id = R.id.btnCallHangupBg;
      FrameLayout btnCallHangupBg = ViewBindings.findChildViewById(rootView, id);
      if (btnCallHangupBg == null) {
        break missingId;
      }

      id = R.id.btnCallHangupWrap;
      LinearLayout btnCallHangupWrap = ViewBindings.findChildViewById(rootView, id);
      if (btnCallHangupWrap == null) {
        break missingId;
      }

      id = R.id.btnCallMinimize;
      TextView btnCallMinimize = ViewBindings.findChildViewById(rootView, id);
      if (btnCallMinimize == null) {
        break missingId;
      }

      id = R.id.btnCallMuteBg;
      FrameLayout btnCallMuteBg = ViewBindings.findChildViewById(rootView, id);
      if (btnCallMuteBg == null) {
        break missingId;
      }

      id = R.id.btnCallMuteWrap;
      LinearLayout btnCallMuteWrap = ViewBindings.findChildViewById(rootView, id);
      if (btnCallMuteWrap == null) {
        break missingId;
      }

      id = R.id.btnCallSpeakerBg;
      FrameLayout btnCallSpeakerBg = ViewBindings.findChildViewById(rootView, id);
      if (btnCallSpeakerBg == null) {
        break missingId;
      }

      id = R.id.btnCallSpeakerWrap;
      LinearLayout btnCallSpeakerWrap = ViewBindings.findChildViewById(rootView, id);
      if (btnCallSpeakerWrap == null) {
        break missingId;
      }

      id = R.id.btnCallVolumeReset;
      TextView btnCallVolumeReset = ViewBindings.findChildViewById(rootView, id);
      if (btnCallVolumeReset == null) {
        break missingId;
      }

      id = R.id.btnJoinOrStartCall;
      MaterialButton btnJoinOrStartCall = ViewBindings.findChildViewById(rootView, id);
      if (btnJoinOrStartCall == null) {
        break missingId;
      }

      id = R.id.callActiveControls;
      LinearLayout callActiveControls = ViewBindings.findChildViewById(rootView, id);
      if (callActiveControls == null) {
        break missingId;
      }

      id = R.id.callParticipantsContainer;
      LinearLayout callParticipantsContainer = ViewBindings.findChildViewById(rootView, id);
      if (callParticipantsContainer == null) {
        break missingId;
      }

      id = R.id.callPreJoinControls;
      LinearLayout callPreJoinControls = ViewBindings.findChildViewById(rootView, id);
      if (callPreJoinControls == null) {
        break missingId;
      }

      id = R.id.callVolumeCard;
      LinearLayout callVolumeCard = ViewBindings.findChildViewById(rootView, id);
      if (callVolumeCard == null) {
        break missingId;
      }

      id = R.id.dotCallStatus;
      View dotCallStatus = ViewBindings.findChildViewById(rootView, id);
      if (dotCallStatus == null) {
        break missingId;
      }

      id = R.id.ivCallMute;
      ImageView ivCallMute = ViewBindings.findChildViewById(rootView, id);
      if (ivCallMute == null) {
        break missingId;
      }

      id = R.id.ivCallSpeaker;
      ImageView ivCallSpeaker = ViewBindings.findChildViewById(rootView, id);
      if (ivCallSpeaker == null) {
        break missingId;
      }

      id = R.id.sliderCallVolume;
      // The assignment to Slider checks the type; a view of another class under this id throws
      // ClassCastException rather than breaking out.
      Slider sliderCallVolume = ViewBindings.findChildViewById(rootView, id);
      if (sliderCallVolume == null) {
        break missingId;
      }

      id = R.id.tvCallMuteLabel;
      TextView tvCallMuteLabel = ViewBindings.findChildViewById(rootView, id);
      if (tvCallMuteLabel == null) {
        break missingId;
      }

      id = R.id.tvCallMuteMemberHint;
      TextView tvCallMuteMemberHint = ViewBindings.findChildViewById(rootView, id);
      if (tvCallMuteMemberHint == null) {
        break missingId;
      }

      id = R.id.tvCallPrivacyHint;
      TextView tvCallPrivacyHint = ViewBindings.findChildViewById(rootView, id);
      if (tvCallPrivacyHint == null) {
        break missingId;
      }

      id = R.id.tvCallSheetSub;
      TextView tvCallSheetSub = ViewBindings.findChildViewById(rootView, id);
      if (tvCallSheetSub == null) {
        break missingId;
      }

      id = R.id.tvCallSheetTitle;
      TextView tvCallSheetTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvCallSheetTitle == null) {
        break missingId;
      }

      id = R.id.tvCallSpeakerLabel;
      TextView tvCallSpeakerLabel = ViewBindings.findChildViewById(rootView, id);
      if (tvCallSpeakerLabel == null) {
        break missingId;
      }

      id = R.id.tvCallVolumeValue;
      TextView tvCallVolumeValue = ViewBindings.findChildViewById(rootView, id);
      if (tvCallVolumeValue == null) {
        break missingId;
      }

      // All twenty-four lookups have passed here; the LinearLayout cast on the root is the last
      // check and throws ClassCastException if the root is some other class.
      return new SheetGroupCallBinding((LinearLayout) rootView, btnCallHangupBg, btnCallHangupWrap,
          btnCallMinimize, btnCallMuteBg, btnCallMuteWrap, btnCallSpeakerBg, btnCallSpeakerWrap,
          btnCallVolumeReset, btnJoinOrStartCall, callActiveControls, callParticipantsContainer,
          callPreJoinControls, callVolumeCard, dotCallStatus, ivCallMute, ivCallSpeaker,
          sliderCallVolume, tvCallMuteLabel, tvCallMuteMemberHint, tvCallPrivacyHint,
          tvCallSheetSub, tvCallSheetTitle, tvCallSpeakerLabel, tvCallVolumeValue);
    }
    // id is the value assigned just before the failed lookup, so for a missing tvCallVolumeValue,
    // after twenty-three successful lookups, the message carries that view's resource name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
