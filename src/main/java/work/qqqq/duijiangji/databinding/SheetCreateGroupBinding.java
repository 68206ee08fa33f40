/*
 * Binds the sheet_create_group layout to typed fields: a LinearLayout root and five required
 * children, among them two TextInputEditText fields, a MaterialButton and a MaterialSwitch. Both
 * inflate overloads delegate to bind. bind resolves the children by id and either returns a fully
 * populated instance or throws, naming the first id not found.
 */
package work.qqqq.duijiangji.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.materialswitch.MaterialSwitch;
import com.google.android.material.textfield.TextInputEditText;

import work.qqqq.duijiangji.R;

public final class SheetCreateGroupBinding implements ViewBinding {
  private final LinearLayout rootView;

  public final ImageView btnCloseSheet;

  public final MaterialButton btnSubmitCreate;

  public final TextInputEditText etGroupDesc;

  public final TextInputEditText etGroupName;

  public final MaterialSwitch swRequireApproval;

  private SheetCreateGroupBinding(@NonNull LinearLayout rootView,
      @NonNull ImageView btnCloseSheet, @NonNull MaterialButton btnSubmitCreate,
      @NonNull TextInputEditText etGroupDesc, @NonNull TextInputEditText etGroupName,
      @NonNull MaterialSwitch swRequireApproval) {
    this.rootView = rootView;
    this.btnCloseSheet = btnCloseSheet;
    this.btnSubmitCreate = btnSubmitCreate;
    this.etGroupDesc = etGroupDesc;
    this.etGroupName = etGroupName;
    this.swRequireApproval = swRequireApproval;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static SheetCreateGroupBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SheetCreateGroupBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false keeps the returned view the inflated root; when attachment is requested, it
    // happens on the next line instead.
    View root = inflater.inflate(R.layout.sheet_create_group, parent, false);
    // With attachToParent true, parent must be non-null, or addView throws NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SheetCreateGroupBinding bind(@NonNull View rootView) {
    // Each lookup breaks out with the id of the first missing view.
    int id;
    // Lookups run in the order btnCloseSheet, btnSubmitCreate, etGroupDesc, etGroupName,
    // swRequireApproval, so if both edit texts were missing only etGroupDesc would be reported.
    missingId: {
      id = R.id.btnCloseSheet;
      ImageView btnCloseSheet = ViewBindings.findChildViewById(rootView, id);
      if (btnCloseSheet == null) {
        break missingId;
      }

      id = R.id.btnSubmitCreate;
      // A view with this id but of another class throws ClassCastException at this assignment
      // rather than being treated as missing.
      MaterialButton btnSubmitCreate = ViewBindings.findChildViewById(rootView, id);
      if (btnSubmitCreate == null) {
        break missingId;
      }

      id = R.id.etGroupDesc;
      TextInputEditText etGroupDesc = ViewBindings.findChildViewById(rootView, id);
      if (etGroupDesc == null) {
        break missingId;
      }

      id = R.id.etGroupName;
      TextInputEditText etGroupName = ViewBindings.findChildViewById(rootView, id);
      if (etGroupName == null) {
        break missingId;
      }

      id = R.id.swRequireApproval;
      MaterialSwitch swRequireApproval = ViewBindings.findChildViewById(rootView, id);
      if (swRequireApproval == null) {
        break missingId;
      }

      // The root cast happens only after all five children are found, so a root that is not a
      // LinearLayout fails here with ClassCastException.
      return new SheetCreateGroupBinding((LinearLayout) rootView, btnCloseSheet, btnSubmitCreate,
          etGroupDesc, etGroupName, swRequireApproval);
    }
    // getResourceName turns the integer id into its package-qualified resource name, so the
    // message names the missing id instead of printing a raw number.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
