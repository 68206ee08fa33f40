/*
 * Gives typed, non-null access to the twelve required child views of the item_message_self layout
 * and to its LinearLayout root. Callers either inflate the layout through one of the two inflate
 * overloads, which both end in bind, or pass an already inflated root straight to bind. bind looks
 * each child up by id in a fixed order and builds the object only when every lookup succeeds.
 * Otherwise it throws, naming the first id it could not find.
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

import work.qqqq.duijiangji.R;
import work.qqqq.duijiangji.ui.VoiceWaveformView;

public final class ItemMessageSelfBinding implements ViewBinding {
  /**
   * Private and reached only through getRoot; it is the same object bind received, cast to
   * LinearLayout.
   */
  private final LinearLayout rootView;

  public final LinearLayout btnExpandToggle;

  public final FrameLayout btnPlayBg;

  public final LinearLayout bubbleCard;

  public final ImageView ivExpandChevron;

  public final ImageView ivPlayIcon;

  public final TextView tvDuration;

  public final TextView tvExpandToggle;

  public final TextView tvPlayingBadge;

  public final TextView tvTime;

  public final TextView tvTranscript;

  public final LinearLayout voiceBar;

  public final VoiceWaveformView voiceWave;

  /**
   * Private so that bind is the only way to build an instance, which is what guarantees every
   * field above is non-null and never reassigned.
   */
  private ItemMessageSelfBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout btnExpandToggle, @NonNull FrameLayout btnPlayBg,
      @NonNull LinearLayout bubbleCard, @NonNull ImageView ivExpandChevron,
      @NonNull ImageView ivPlayIcon, @NonNull TextView tvDuration,
      @NonNull TextView tvExpandToggle, @NonNull TextView tvPlayingBadge,
      @NonNull TextView tvTime, @NonNull TextView tvTranscript, @NonNull LinearLayout voiceBar,
      @NonNull VoiceWaveformView voiceWave) {
    this.rootView = rootView;
    this.btnExpandToggle = btnExpandToggle;
    this.btnPlayBg = btnPlayBg;
    this.bubbleCard = bubbleCard;
    this.ivExpandChevron = ivExpandChevron;
    this.ivPlayIcon = ivPlayIcon;
    this.tvDuration = tvDuration;
    this.tvExpandToggle = tvExpandToggle;
    this.tvPlayingBadge = tvPlayingBadge;
    this.tvTime = tvTime;
    this.tvTranscript = tvTranscript;
    this.voiceBar = voiceBar;
    this.voiceWave = voiceWave;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemMessageSelfBinding inflate(@NonNull LayoutInflater inflater) {
    // A null parent means the root is inflated with no parent layout parameters and is left
    // unattached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemMessageSelfBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is always false here: a non-null parent still supplies layout parameters, and
    // the call returns the inflated root itself rather than parent, which is the view bind must
    // receive.
    View root = inflater.inflate(R.layout.item_message_self, parent, false);
    if (attachToParent) {
      // Requires a non-null parent; passing true with a null parent throws NullPointerException
      // here before bind runs.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemMessageSelfBinding bind(@NonNull View rootView) {
    // Each lookup breaks out with the id of the first missing view.
    int id;
    missingId: {
      id = R.id.btnExpandToggle;
      // A view that has this id but is not a LinearLayout makes this assignment throw
      // ClassCastException instead of breaking out.
      LinearLayout btnExpandToggle = ViewBindings.findChildViewById(rootView, id);
      if (btnExpandToggle == null) {
        break missingId;
      }

      id = R.id.btnPlayBg;
      FrameLayout btnPlayBg = ViewBindings.findChildViewById(rootView, id);
      if (btnPlayBg == null) {
        break missingId;
      }

      id = R.id.bubbleCard;
      LinearLayout bubbleCard = ViewBindings.findChildViewById(rootView, id);
      if (bubbleCard == null) {
        break missingId;
      }

      id = R.id.ivExpandChevron;
      ImageView ivExpandChevron = ViewBindings.findChildViewById(rootView, id);
      if (ivExpandChevron == null) {
        break missingId;
      }

      id = R.id.ivPlayIcon;
      ImageView ivPlayIcon = ViewBindings.findChildViewById(rootView, id);
      if (ivPlayIcon == null) {
        break missingId;
      }

      id = R.id.tvDuration;
      TextView tvDuration = ViewBindings.findChildViewById(rootView, id);
      if (tvDuration == null) {
        break missingId;
      }

      id = R.id.tvExpandToggle;
      TextView tvExpandToggle = ViewBindings.findChildViewById(rootView, id);
      if (tvExpandToggle == null) {
        break missingId;
      }

      id = R.id.tvPlayingBadge;
      TextView tvPlayingBadge = ViewBindings.findChildViewById(rootView, id);
      if (tvPlayingBadge == null) {
        break missingId;
      }

      id = R.id.tvTime;
      TextView tvTime = ViewBindings.findChildViewById(rootView, id);
      if (tvTime == null) {
        break missingId;
      }

      id = R.id.tvTranscript;
      TextView tvTranscript = ViewBindings.findChildViewById(rootView, id);
      if (tvTranscript == null) {
        break missingId;
      }

      id = R.id.voiceBar;
      LinearLayout voiceBar = ViewBindings.findChildViewById(rootView, id);
      if (voiceBar == null) {
        break missingId;
      }

      id = R.id.voiceWave;
      VoiceWaveformView voiceWave = ViewBindings.findChildViewById(rootView, id);
      if (voiceWave == null) {
        break missingId;
      }

      // Reached only after all twelve lookups succeed; the cast then throws ClassCastException if
      // the root is not a LinearLayout.
      return new ItemMessageSelfBinding((LinearLayout) rootView, btnExpandToggle, btnPlayBg,
          bubbleCard, ivExpandChevron, ivPlayIcon, tvDuration, tvExpandToggle, tvPlayingBadge,
          tvTime, tvTranscript, voiceBar, voiceWave);
    }
    // id still holds the last id tried, which is the missing one; if only tvTime were absent, the
    // eight earlier lookups pass, id equals R.id.tvTime, and the message ends with its resource
    // name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
