/*
 * Alert dialog fragment whose title, message, button texts and optional custom layout travel in
 * its argument Bundle, so they survive recreation. A Builder resolves string resources and packs
 * the Bundle, and onCreateDialog unpacks it to build the dialog. Button clicks go to the hosting
 * context when it implements ButtonListener, along with the fragment's tag so one host can tell
 * its dialogs apart.
 */
package app.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

public class MessageDialogFragment extends DialogFragment {

  /**
   * Set in onAttach only when the context implements ButtonListener; otherwise a button click just
   * closes the dialog.
   */
  private ButtonListener listener;

  private void onPositiveClicked(DialogInterface di, int which) {
    if (listener != null) {
      listener.onPositive(getTag());
    }
  }

  private void onNegativeClicked(DialogInterface di, int which) {
    if (listener != null) {
      listener.onNegative(getTag());
    }
  }

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    // With no arguments the defaults hold: no title, message or buttons, layout -1 and no text
    // bindings.
    final Bundle args = getArguments();
    CharSequence title = null;
    CharSequence message = null;
    CharSequence positive = null;
    CharSequence negative = null;
    int layoutId = -1;
    CharSequence[] from = null;
    int[] to = null;
    if (args != null) {
      title = args.getCharSequence("com.valvotia.android.apps.music.extra.EXTRA_TITLE");
      message = args.getCharSequence("com.valvotia.android.apps.music.extra.EXTRA_MESSAGE");
      positive = args.getCharSequence("com.valvotia.android.apps.music.extra.EXTRA_POSITIVE_TEXT");
      negative = args.getCharSequence("com.valvotia.android.apps.music.extra.EXTRA_NEGATIVE_TEXT");
      layoutId = args.getInt("layout", -1);
      from = args.getCharSequenceArray("from");
      to = args.getIntArray("to");
    }

    final Context ctx = requireContext();
    AlertDialog.Builder builder = new AlertDialog.Builder(ctx)
        .setTitle(title);

    // Any id not above zero, such as the builder's default of -1, means no custom view.
    if (layoutId > 0) {
      LayoutInflater inflater = LayoutInflater.from(ctx);
      // Inflated with no parent, so layout params on the layout's root are not applied.
      View view = inflater.inflate(layoutId, null, false);
      if (from != null && from.length > 0 && to != null && to.length > 0) {
        // Pairs from[i] with view id to[i] up to the shorter array. With three texts and two ids,
        // only two views get text.
        for (int i = 0, len = Math.min(from.length, to.length); i < len; i++) {
          TextView text = view.findViewById(to[i]);
          // Ids that are not found in the layout are skipped.
          if (text != null) {
            text.setText(from[i]);
            // Links in the text respond to taps only once LinkMovementMethod is set, so it is
            // added when the TextView allows clickable links.
            if (text.getLinksClickable()) {
              text.setMovementMethod(LinkMovementMethod.getInstance());
            }
          }
        }
      }
      builder.setView(view);
    }

    if (message != null) {
      builder.setMessage(message);
    }

    // Each button is added only when its text was given.
    if (positive != null) {
      builder.setPositiveButton(positive, (di, which) -> onPositiveClicked(di, which));
    }

    if (negative != null) {
      builder.setNegativeButton(negative, (di, which) -> onNegativeClicked(di, which));
    }

    return builder.create();
  }

  @Override
  public void onAttach(Context context) {
    super.onAttach(context);
    // The context here is the host activity, so the activity itself receives the button events.
    if (context instanceof ButtonListener) {
      listener = (ButtonListener) context;
    }
  }

  public static Builder newBuilder(Context ctx) {
    return new Builder(ctx);
  }

  public static class Builder {
    private final Context context;
    private CharSequence title;
    private CharSequence message;
    private CharSequence positiveText;
    private CharSequence negativeText;
    private int layoutResId = -1;
    private int[] toIds = null;
    private CharSequence[] fromKeys = null;

    public Builder(Context ctx) {
      context = ctx;
    }

    public MessageDialogFragment build() {
      // Every field is written, nulls included; a null value is stored as null and read back as
      // null in onCreateDialog.
      final MessageDialogFragment fragment = new MessageDialogFragment();
      final Bundle args = new Bundle();
      args.putCharSequence("com.valvotia.android.apps.music.extra.EXTRA_TITLE", title);
      args.putCharSequence("com.valvotia.android.apps.music.extra.EXTRA_MESSAGE", message);
      args.putCharSequence("com.valvotia.android.apps.music.extra.EXTRA_POSITIVE_TEXT", positiveText);
      args.putCharSequence("com.valvotia.android.apps.music.extra.EXTRA_NEGATIVE_TEXT", negativeText);
      args.putInt("layout", layoutResId);
      args.putCharSequenceArray("from", fromKeys);
      args.putIntArray("to", toIds);
      fragment.setArguments(args);
      return fragment;
    }

    /**
     * from holds the texts and to holds TextView ids in the layout, matched by index.
     */
    public Builder setListLayout(int layoutResId, CharSequence[] from, int[] to) {
      this.layoutResId = layoutResId;
      fromKeys = from;
      toIds = to;
      return this;
    }

    /**
     * The string is resolved now with the builder's context and stored as text, not as a resource
     * id.
     */
    public Builder setMessage(int resId) {
      message = context.getString(resId);
      return this;
    }

    public Builder setNegativeText(int resId) {
      negativeText = context.getString(resId);
      return this;
    }

    public Builder setPositiveText(int resId) {
      positiveText = context.getString(resId);
      return this;
    }

    public Builder setTitle(int resId) {
      title = context.getString(resId);
      return this;
    }
  }

  /**
   * The tag is the one the dialog was shown with, so a host can route each result to the right
   * dialog.
   */
  public interface ButtonListener {
    void onPositive(final String tag);
    void onNegative(final String tag);
  }
}
