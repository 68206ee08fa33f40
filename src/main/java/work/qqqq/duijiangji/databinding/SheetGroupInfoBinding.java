/*
 * Holds direct references to every view in the group info sheet layout, so callers can read and
 * change them without repeated lookups. A caller gets an instance from one of the two inflate
 * methods, which build the layout and hand its root to bind, or calls bind directly on a view tree
 * it already has. bind resolves all twenty child views before the private constructor runs, so an
 * instance never exists with any field unset. getRoot returns the same root view that the lookups
 * were made against.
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

import work.qqqq.duijiangji.R;

/**
 * getRoot narrows its return type to NestedScrollView, which bind guarantees by casting the root
 * to that type before building an instance.
 */
public final class SheetGroupInfoBinding implements ViewBinding {
  @NonNull
  private final NestedScrollView rootView;

  @NonNull
  public final ImageView btnCloseSheet;

  @NonNull
  public final MaterialButton btnCopyCode;

  @NonNull
  public final MaterialButton btnDangerGroupAction;

  @NonNull
  public final TextView btnEditGroupName;

  @NonNull
  public final MaterialButton btnEditMyGroupNick;

  @NonNull
  public final MaterialButton btnModeIntercom;

  @NonNull
  public final MaterialButton btnModeNormal;

  @NonNull
  public final MaterialButton btnSetPrimary;

  /**
   * The container views are exposed as LinearLayout, so callers can add or remove child rows in
   * them directly.
   */
  @NonNull
  public final LinearLayout membersContainer;

  @NonNull
  public final LinearLayout requestsContainer;

  @NonNull
  public final LinearLayout sectionRequests;

  /**
   * bind assigns the found view to a MaterialSwitch, so if the layout puts a different view class
   * under this ID, bind throws ClassCastException instead of reaching its null check.
   */
  @NonNull
  public final MaterialSwitch swOwnerRequireApproval;

  @NonNull
  public final TextView tvInfoGroupCode;

  @NonNull
  public final TextView tvInfoGroupDesc;

  @NonNull
  public final TextView tvInfoGroupName;

  @NonNull
  public final TextView tvMembersTitle;

  @NonNull
  public final TextView tvModeDesc;

  @NonNull
  public final TextView tvMyGroupNickHint;

  @NonNull
  public final TextView tvPrimaryHint;

  @NonNull
  public final TextView tvRequestsTitle;

  /**
   * Private, so instances come only from bind, which has already checked every argument for null
   * before this runs.
   */
  private SheetGroupInfoBinding(@NonNull NestedScrollView rootView, @NonNull ImageView btnCloseSheet,
      @NonNull MaterialButton btnCopyCode, @NonNull MaterialButton btnDangerGroupAction,
      @NonNull TextView btnEditGroupName, @NonNull MaterialButton btnEditMyGroupNick,
      @NonNull MaterialButton btnModeIntercom, @NonNull MaterialButton btnModeNormal,
      @NonNull MaterialButton btnSetPrimary, @NonNull LinearLayout membersContainer,
      @NonNull LinearLayout requestsContainer, @NonNull LinearLayout sectionRequests,
      @NonNull MaterialSwitch swOwnerRequireApproval, @NonNull TextView tvInfoGroupCode,
      @NonNull TextView tvInfoGroupDesc, @NonNull TextView tvInfoGroupName,
      @NonNull TextView tvMembersTitle, @NonNull TextView tvModeDesc,
      @NonNull TextView tvMyGroupNickHint, @NonNull TextView tvPrimaryHint,
      @NonNull TextView tvRequestsTitle) {
    // These are plain assignments with no copying or checks; all validation happens in bind.
    this.rootView = rootView;
    this.btnCloseSheet = btnCloseSheet;
    this.btnCopyCode = btnCopyCode;
    this.btnDangerGroupAction = btnDangerGroupAction;
    this.btnEditGroupName = btnEditGroupName;
    this.btnEditMyGroupNick = btnEditMyGroupNick;
    this.btnModeIntercom = btnModeIntercom;
    this.btnModeNormal = btnModeNormal;
    this.btnSetPrimary = btnSetPrimary;
    this.membersContainer = membersContainer;
    this.requestsContainer = requestsContainer;
    this.sectionRequests = sectionRequests;
    this.swOwnerRequireApproval = swOwnerRequireApproval;
    this.tvInfoGroupCode = tvInfoGroupCode;
    this.tvInfoGroupDesc = tvInfoGroupDesc;
    this.tvInfoGroupName = tvInfoGroupName;
    this.tvMembersTitle = tvMembersTitle;
    this.tvModeDesc = tvModeDesc;
    this.tvMyGroupNickHint = tvMyGroupNickHint;
    this.tvPrimaryHint = tvPrimaryHint;
    this.tvRequestsTitle = tvRequestsTitle;
  }

  @Override
  @NonNull
  public NestedScrollView getRoot() {
    // Returns the exact object that bind received and cast, not a copy.
    return rootView;
  }

  @NonNull
  public static SheetGroupInfoBinding inflate(@NonNull LayoutInflater inflater) {
    // A null parent with attachToParent false gives the root no layout params from a parent, and
    // the caller must add the returned root to a container itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SheetGroupInfoBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed with attachToRoot false so the inflater can still build the root's
    // layout params from it, while attaching happens below only when asked.
    View root = inflater.inflate(R.layout.sheet_group_info, parent, false);
    // Precondition: when attachToParent is true, parent must be non-null, because addView is
    // called on it directly.
    if (attachToParent) {
      parent.addView(root);
    }
    // bind runs on the new root whether or not it was attached, so both paths go through the same
    // validation.
    return bind(root);
  }

  @NonNull
  public static SheetGroupInfoBinding bind(@NonNull View rootView) {
    // Looks up each required child view; the first missing one is reported by its ID.
    int id;
    // Labeled block: each failed lookup breaks out with id still holding that lookup's ID, so the
    // code after the block knows which view was absent.
    missingId: {
      // Lookups run in this fixed order; if btnCopyCode and tvModeDesc were both absent, only
      // btnCopyCode would be named in the error.
      id = R.id.btnCloseSheet;
      ImageView btnCloseSheet = ViewBindings.findChildViewById(rootView, id);
      if (btnCloseSheet == null) {
        break missingId;
      }

      id = R.id.btnCopyCode;
      MaterialButton btnCopyCode = ViewBindings.findChildViewById(rootView, id);
      if (btnCopyCode == null) {
        break missingId;
      }

      id = R.id.btnDangerGroupAction;
      MaterialButton btnDangerGroupAction = ViewBindings.findChildViewById(rootView, id);
      if (btnDangerGroupAction == null) {
        break missingId;
      }

      id = R.id.btnEditGroupName;
      // Typed as TextView, so any TextView subclass placed under this ID, a button included,
      // passes the assignment.
      TextView btnEditGroupName = ViewBindings.findChildViewById(rootView, id);
      if (btnEditGroupName == null) {
        break missingId;
      }

      id = R.id.btnEditMyGroupNick;
      MaterialButton btnEditMyGroupNick = ViewBindings.findChildViewById(rootView, id);
      if (btnEditMyGroupNick == null) {
        break missingId;
      }

      id = R.id.btnModeIntercom;
      MaterialButton btnModeIntercom = ViewBindings.findChildViewById(rootView, id);
      if (btnModeIntercom == null) {
        break missingId;
      }

      id = R.id.btnModeNormal;
      MaterialButton btnModeNormal = ViewBindings.findChildViewById(rootView, id);
      if (btnModeNormal == null) {
        break missingId;
      }

      id = R.id.btnSetPrimary;
      MaterialButton btnSetPrimary = ViewBindings.findChildViewById(rootView, id);
      if (btnSetPrimary == null) {
        break missingId;
      }

      id = R.id.membersContainer;
      LinearLayout membersContainer = ViewBindings.findChildViewById(rootView, id);
      if (membersContainer == null) {
        break missingId;
      }

      id = R.id.requestsContainer;
      LinearLayout requestsContainer = ViewBindings.findChildViewById(rootView, id);
      if (requestsContainer == null) {
        break missingId;
      }

      id = R.id.sectionRequests;
      LinearLayout sectionRequests = ViewBindings.findChildViewById(rootView, id);
      if (sectionRequests == null) {
        break missingId;
      }

      id = R.id.swOwnerRequireApproval;
      MaterialSwitch swOwnerRequireApproval = ViewBindings.findChildViewById(rootView, id);
      if (swOwnerRequireApproval == null) {
        break missingId;
      }

      id = R.id.tvInfoGroupCode;
      TextView tvInfoGroupCode = ViewBindings.findChildViewById(rootView, id);
      if (tvInfoGroupCode == null) {
        break missingId;
      }

      id = R.id.tvInfoGroupDesc;
      TextView tvInfoGroupDesc = ViewBindings.findChildViewById(rootView, id);
      if (tvInfoGroupDesc == null) {
        break missingId;
      }

      id = R.id.tvInfoGroupName;
      TextView tvInfoGroupName = ViewBindings.findChildViewById(rootView, id);
      if (tvInfoGroupName == null) {
        break missingId;
      }

      id = R.id.tvMembersTitle;
      TextView tvMembersTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvMembersTitle == null) {
        break missingId;
      }

      id = R.id.tvModeDesc;
      TextView tvModeDesc = ViewBindings.findChildViewById(rootView, id);
      if (tvModeDesc == null) {
        break missingId;
      }

      id = R.id.tvMyGroupNickHint;
      TextView tvMyGroupNickHint = ViewBindings.findChildViewById(rootView, id);
      if (tvMyGroupNickHint == null) {
        break missingId;
      }

      id = R.id.tvPrimaryHint;
      TextView tvPrimaryHint = ViewBindings.findChildViewById(rootView, id);
      if (tvPrimaryHint == null) {
        break missingId;
      }

      id = R.id.tvRequestsTitle;
      TextView tvRequestsTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvRequestsTitle == null) {
        break missingId;
      }

      // Reached only when all twenty lookups succeeded. The root cast still throws
      // ClassCastException if bind was given a view that is not a NestedScrollView, even though
      // every child was found.
      return new SheetGroupInfoBinding((NestedScrollView) rootView, btnCloseSheet, btnCopyCode,
          btnDangerGroupAction, btnEditGroupName, btnEditMyGroupNick, btnModeIntercom,
          btnModeNormal, btnSetPrimary, membersContainer, requestsContainer, sectionRequests,
          swOwnerRequireApproval, tvInfoGroupCode, tvInfoGroupDesc, tvInfoGroupName, tvMembersTitle,
          tvModeDesc, tvMyGroupNickHint, tvPrimaryHint, tvRequestsTitle);
    }
    // getResourceName turns the numeric ID into its full package:type/entry resource name, so the
    // message identifies the view by name rather than by number.
    String missingId = rootView.getResources().getResourceName(id);
    // Nothing is returned on this path, so callers never receive a partly filled binding.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
