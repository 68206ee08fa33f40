/*
 * Gives typed, non-null access to the views of one item_message_other row, so code filling a row
 * reads fields instead of searching by id. inflate loads the layout and hands its root to bind,
 * which finds each of the fourteen required ids below that root. bind builds an instance only when
 * all of them are present; otherwise it throws with the missing id's resource name, so an instance
 * never holds a null field. The root must be a LinearLayout, and, unlike the main-screen binding,
 * no field refers back to the root.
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

/**
 * Constructed only through bind, since the constructor is private; all fields are final and set
 * once.
 */
public final class ItemMessageOtherBinding implements ViewBinding {
    /**
     * Filled by casting the view given to bind, which therefore must be a LinearLayout.
     */
    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final LinearLayout btnExpandToggle;

    @NonNull
    public final FrameLayout btnPlayBg;

    @NonNull
    public final LinearLayout bubbleCard;

    @NonNull
    public final ImageView ivExpandChevron;

    @NonNull
    public final ImageView ivPlayIcon;

    @NonNull
    public final TextView tvAvatar;

    @NonNull
    public final TextView tvDuration;

    @NonNull
    public final TextView tvExpandToggle;

    @NonNull
    public final TextView tvPlayingBadge;

    @NonNull
    public final TextView tvSenderName;

    @NonNull
    public final TextView tvTime;

    @NonNull
    public final TextView tvTranscript;

    @NonNull
    public final LinearLayout voiceBar;

    /**
     * Declared as the app's VoiceWaveformView, so the view under voiceWave in the layout must be
     * of that class or a subclass.
     */
    @NonNull
    public final VoiceWaveformView voiceWave;

    /**
     * Stores each argument unchecked; bind calls it only after all fourteen lookups have returned
     * non-null views.
     */
    private ItemMessageOtherBinding(@NonNull LinearLayout rootView, @NonNull LinearLayout btnExpandToggle,
            @NonNull FrameLayout btnPlayBg, @NonNull LinearLayout bubbleCard, @NonNull ImageView ivExpandChevron,
            @NonNull ImageView ivPlayIcon, @NonNull TextView tvAvatar, @NonNull TextView tvDuration,
            @NonNull TextView tvExpandToggle, @NonNull TextView tvPlayingBadge, @NonNull TextView tvSenderName,
            @NonNull TextView tvTime, @NonNull TextView tvTranscript, @NonNull LinearLayout voiceBar,
            @NonNull VoiceWaveformView voiceWave) {
        this.rootView = rootView;
        this.btnExpandToggle = btnExpandToggle;
        this.btnPlayBg = btnPlayBg;
        this.bubbleCard = bubbleCard;
        this.ivExpandChevron = ivExpandChevron;
        this.ivPlayIcon = ivPlayIcon;
        this.tvAvatar = tvAvatar;
        this.tvDuration = tvDuration;
        this.tvExpandToggle = tvExpandToggle;
        this.tvPlayingBadge = tvPlayingBadge;
        this.tvSenderName = tvSenderName;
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
    public static ItemMessageOtherBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    /**
     * parent must be non-null whenever attachToParent is true, since addView is called on it
     * without a check.
     */
    @NonNull
    public static ItemMessageOtherBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
            boolean attachToParent) {
        // Passes false so that inflate returns the row root itself; a non-null parent still lets
        // the root get layout params that match that container.
        View root = inflater.inflate(R.layout.item_message_other, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    /**
     * Lookups run in alphabetical id order, and findChildViewById never matches rootView itself,
     * so the root is never one of the bound children. When several ids are absent, the first one
     * in that order is the one named in the error.
     */
    @NonNull
    public static ItemMessageOtherBinding bind(@NonNull View rootView) {
        // On the first missing view, breaks out with its id for the error message.
        int id;
        missingId: {
            id = R.id.btnExpandToggle;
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

            id = R.id.tvAvatar;
            TextView tvAvatar = ViewBindings.findChildViewById(rootView, id);
            if (tvAvatar == null) {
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

            id = R.id.tvSenderName;
            TextView tvSenderName = ViewBindings.findChildViewById(rootView, id);
            if (tvSenderName == null) {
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
            // Cast to VoiceWaveformView on assignment; a view of another class under this id
            // throws ClassCastException instead of the missing-view error.
            VoiceWaveformView voiceWave = ViewBindings.findChildViewById(rootView, id);
            if (voiceWave == null) {
                break missingId;
            }

            // The cast to LinearLayout happens only here, after every lookup has succeeded, so a
            // root of another type throws ClassCastException rather than the missing-view error.
            // Argument order must follow the constructor's exactly, since seven parameters are
            // TextViews and a swap would still compile.
            return new ItemMessageOtherBinding((LinearLayout) rootView, btnExpandToggle, btnPlayBg, bubbleCard,
                    ivExpandChevron, ivPlayIcon, tvAvatar, tvDuration, tvExpandToggle, tvPlayingBadge, tvSenderName,
                    tvTime, tvTranscript, voiceBar, voiceWave);
        }
        // Reached only after a break, when id names the first absent view, for example
        // work.qqqq.duijiangji:id/voiceWave if only the last lookup failed.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
