/*
 * An image button that shows one option from two parallel drawable arrays given as XML attributes
 * and lets the user switch options through a dialog. A long click opens the dialog, or a single
 * click does when single_click_activates is set; the dialog lists every option except the current
 * one. Picking an option stores its extended resource id, shows it, sets it as the view tag and
 * notifies the switch listener. The picked id and the selected flag can be saved as a Parcelable
 * state and restored.
 */
package pl.com.norveno.android.mapview.maptools;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.fragment.app.FragmentTransaction;

import java.util.HashSet;
import java.util.Set;

import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.libs.mlas.dialogs.MultibuttonDialogFragment;

public class MultiImageButton extends AppCompatImageButton implements View.OnLongClickListener,
    View.OnClickListener {

  /**
   * The boolean is written as 1 or 0, and the Parcel constructor must read the fields in the same
   * order writeToParcel writes them.
   */
  public static class MultiImageButtonState implements Parcelable {
    public final int pickedButtonRes;
    public final boolean isSelected;

    public MultiImageButtonState(int pickedButtonRes, boolean isSelected) {
      this.pickedButtonRes = pickedButtonRes;
      this.isSelected = isSelected;
    }

    public MultiImageButtonState(Parcel in) {
      pickedButtonRes = in.readInt();
      isSelected = in.readInt() == 1 ? true : false;
    }

    @Override
    public int describeContents() {
      return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
      dest.writeInt(pickedButtonRes);
      dest.writeInt(isSelected ? 1 : 0);
    }

    public static final Parcelable.Creator<MultiImageButtonState> CREATOR = new Parcelable.Creator<MultiImageButtonState>() {
      public MultiImageButtonState createFromParcel(Parcel in) {
        return new MultiImageButtonState(in);
      }

      public MultiImageButtonState[] newArray(int size) {
        return new MultiImageButtonState[size];
      }
    };

  }

  /**
   * Drawable ids shown on the dialog buttons; index i matches index i of extImageButtonResources,
   * and initButton checks that both arrays have the same length.
   */
  private int[] imageButtonResources;
  /**
   * Drawable ids shown on the button itself; picking, switchPickedButton and saved state all use
   * these ids.
   */
  private int[] extImageButtonResources;
  /**
   * Extended resource id of the current option; it is also stored as the view tag.
   */
  private int pickedResId;
  private boolean horizontal;
  private boolean isSmall;
  private boolean blockIfSelected;
  private int backgroundResource;
  /**
   * Holds ids from the image_res array, not the extended array; the dialog disables buttons whose
   * image id is in the set.
   */
  private Set<Integer> disabledRes;

  /**
   * When true, a click opens the dialog and registerMultiImageClickListener throws.
   */
  private boolean singleClickActivatesOption;

  /**
   * Invoked from onClick only while singleClickActivatesOption is false.
   */
  private OnClickListener onClickListenerListener;

  @Override
  public void setOnClickListener(OnClickListener listener) {
    super.setOnClickListener(listener);
  }

  /**
   * A single listener that each registration replaces; it is called on every pick.
   */
  private MultiImageButtonSwitchListener listener;

  public interface MultiImageButtonSwitchListener {
    void onSwitchMultiImageButton(Integer resourceId);
  }

  public void registerMultiImageButtonSwitchListener(MultiImageButtonSwitchListener listener) {
    this.listener = listener;
  }

  /**
   * Takes an id from the image_res array and only affects the next dialog that is built.
   */
  public void enableImageButton(Integer buttonRes, boolean enable) {
    if (enable) {
      disabledRes.remove(buttonRes);
    } else {
      disabledRes.add(buttonRes);
    }
  }

  @Override
  public boolean onLongClick(View v) {
    // A selected button with blockIfSelected set shows a toast instead of the dialog; the long
    // click is consumed either way.
    if (blockIfSelected && isSelected()) {
      Toast.makeText(getContext(), R.string.layerMeasurementTool_cant_change_mode,
          Toast.LENGTH_SHORT).show();
    } else {
      showSwitchDialog();
    }
    return true;
  }

  @Override
  public void onClick(View v) {
    if (singleClickActivatesOption) {
      showSwitchDialog();
    } else if (onClickListenerListener != null) {
      onClickListenerListener.onClick(v);
    }
  }

  /**
   * Uses the first matching index in the extended array; an id not found there throws
   * IllegalArgumentException.
   */
  public void switchPickedButton(int pickedButtonRes) {
    boolean isPickedInImages = false;
    int index = -1;
    for (int i = 0; i < extImageButtonResources.length; i++) {
      if (pickedButtonRes == extImageButtonResources[i]) {
        isPickedInImages = true;
        index = i;
        break;
      }
    }
    if (isPickedInImages) {
      setPickedId(index);
    } else {
      throw new IllegalArgumentException("Wrong button id");
    }
  }

  public void registerMultiImageClickListener(OnClickListener listener) {
    if (singleClickActivatesOption) {
      throw new IllegalStateException(
          "You can not register onClickListener "
              + "while button switch is set to single click");
    }
    onClickListenerListener = listener;
  }

  public MultiImageButton(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    initButton(context, attrs, defStyleAttr);
  }

  public MultiImageButton(Context context, AttributeSet attrs) {
    super(context, attrs);
    initButton(context, attrs, 0);
  }

  /**
   * Skips initButton, so no attributes are read and no option is picked.
   */
  public MultiImageButton(Context context) {
    super(context);
  }

  public MultiImageButtonState getButtonState() {
    return new MultiImageButtonState(pickedResId, isSelected());
  }

  /**
   * The saved id must still be in the extended array, otherwise switchPickedButton throws.
   */
  public void setButtonState(MultiImageButtonState state) {
    switchPickedButton(state.pickedButtonRes);
    setSelected(state.isSelected);
  }

  private void initButton(Context context, AttributeSet attrs, int defStyle) {
    disabledRes = new HashSet<Integer>();

    // Load attributes
    final TypedArray a =
        context.getTheme().obtainStyledAttributes(attrs, R.styleable.MultiImageButton, defStyle, 0);

    try {
      int imageResId = a.getResourceId(R.styleable.MultiImageButton_image_res, 0);
      // A resource id of 0 means the attribute is missing; both image arrays are required.
      if (imageResId == 0) {
        throw new IllegalArgumentException("No image resources provided");
      }
      TypedArray imagesResources = getResources().obtainTypedArray(imageResId);
      try {
        imageButtonResources = readImageResources(imagesResources);
      } finally {
        imagesResources.recycle();
      }

      int extImageResId = a.getResourceId(R.styleable.MultiImageButton_image_res_exp, 0);
      if (extImageResId == 0) {
        throw new IllegalArgumentException("No extended images resources provided");
      }
      TypedArray extImagesResources = getResources().obtainTypedArray(extImageResId);
      try {
        extImageButtonResources = readImageResources(extImagesResources);
      } finally {
        extImagesResources.recycle();
      }

      // Index i links the two arrays, so their lengths must match.
      if (imageButtonResources.length != extImageButtonResources.length) {
        throw new IllegalStateException(
            "Number of buttons resources differs "
                + "from the number of extended buttons");
      }

      // The attribute is read with getResourceId, so a drawable reference yields its drawable id.
      backgroundResource =
          a.getResourceId(R.styleable.MultiImageButton_background_res,
              R.drawable.tool_button_background_selector);
      // Defaults when the attributes are absent: small, horizontal and blocked while selected,
      // with single click off.
      isSmall = a.getBoolean(R.styleable.MultiImageButton_is_small, true);
      horizontal = a.getBoolean(R.styleable.MultiImageButton_horizontal, true);
      blockIfSelected = a.getBoolean(R.styleable.MultiImageButton_block_if_selected, true);
      singleClickActivatesOption =
          a.getBoolean(R.styleable.MultiImageButton_single_click_activates, false);
    } finally {
      a.recycle();
    }

    setScaleType(ScaleType.FIT_CENTER);
    setBackgroundResource(backgroundResource);
    Resources res = getResources();
    // The same size and margin are used for the dialog buttons in showSwitchDialog.
    int buttonDP = res.getDimensionPixelSize(isSmall ? R.dimen.map_button_size_small : R.dimen.map_button_size_big);
    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(buttonDP, buttonDP);
    int margin = res.getDimensionPixelSize(R.dimen.map_view_button_margin);
    params.setMargins(margin, margin, margin, margin);
    setLayoutParams(params);
    setOnLongClickListener(this);
    // The view listens to its own clicks; onClick then forwards to the listener given to
    // registerMultiImageClickListener.
    setOnClickListener(this);

    // Shows the first extended image. No switch listener can be registered yet, so this first pick
    // is not reported.
    setPickedId(0);
  }

  private int[] readImageResources(final TypedArray resources) {
    final int[] imageButtonResources = new int[resources.length()];
    for (int i = 0; i < resources.length(); i++) {
      // An entry that is not a resource reference is stored as -1.
      imageButtonResources[i] = resources.getResourceId(i, -1);
    }
    return imageButtonResources;
  }

  /**
   * index must be within extImageButtonResources; both callers pass an index found in, or created
   * from, that array.
   */
  private void setPickedId(int index) {
    pickedResId = extImageButtonResources[index];
    setImageResource(pickedResId);
    setTag(pickedResId);
    if (listener != null) {
      listener.onSwitchMultiImageButton(pickedResId);
    }
  }

  private void showSwitchDialog() {
    // With one option or none there is nothing to switch to, so no dialog opens.
    if (extImageButtonResources.length <= 1) {
      return;
    }

    LinearLayout buttonsLayout = new LinearLayout(getContext());
    buttonsLayout.setBackgroundColor(Color.WHITE);
    buttonsLayout.setOrientation(horizontal ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);

    Resources res = getResources();
    int buttonDP = res.getDimensionPixelSize(isSmall ? R.dimen.map_button_size_small : R.dimen.map_button_size_big);

    MultibuttonDialogFragment dialog = new MultibuttonDialogFragment();

    for (int i = 0; i < extImageButtonResources.length; i++) {
      // The current option is skipped. With three options and index 1 picked, the dialog shows
      // buttons for indexes 0 and 2.
      if (extImageButtonResources[i] == pickedResId) {
        continue;
      }

      ImageButton button = new ImageButton(getContext());
      button.setScaleType(ScaleType.FIT_CENTER);
      button.setBackgroundResource(backgroundResource);
      button.setImageResource(imageButtonResources[i]);

      LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(buttonDP, buttonDP);
      int margin = res.getDimensionPixelSize(R.dimen.map_view_button_margin);
      params.setMargins(margin, margin, margin, margin);

      button.setLayoutParams(params);
      // The tag keeps the array index, which the click handler reads back and passes to
      // setPickedId.
      button.setTag(Integer.valueOf(i));
      button.setEnabled(!disabledRes.contains(imageButtonResources[i]));
      button.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          // Dismissing with state loss allowed matches the commitAllowingStateLoss used to show
          // the dialog.
          dialog.dismissAllowingStateLoss();
          buttonsLayout.removeAllViews();
          setPickedId((Integer) v.getTag());
        }
      });

      buttonsLayout.addView(button);
    }

    // Receives the total number of options, not the number of buttons actually added.
    dialog.setDialogParameters(buttonsLayout, extImageButtonResources.length, this, horizontal, isSmall);

    FragmentTransaction transaction = getAppCompatActivity().getSupportFragmentManager().beginTransaction();
    transaction.add(dialog, MultibuttonDialogFragment.TAG);
    transaction.commitAllowingStateLoss();
  }

  /**
   * Follows the getBaseContext chain of ContextWrappers until it reaches an AppCompatActivity, and
   * returns null if the chain ends without one.
   */
  private AppCompatActivity getAppCompatActivity() {
    Context context = getContext();
    while (context instanceof ContextWrapper) {
      if (context instanceof AppCompatActivity) {
        return (AppCompatActivity) context;
      } else {
        context = ((ContextWrapper) context).getBaseContext();
      }
    }
    return null;
  }
}
