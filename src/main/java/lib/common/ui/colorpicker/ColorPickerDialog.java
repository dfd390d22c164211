/*
 * A dialog with a ColorPickerView, a preview ColorButton that acts as OK, and a hex text field
 * kept in sync with them. Picker changes recolour the preview, and when flagged manual they also
 * rewrite the hex text. Typing in the field parses it and pushes the colour to both the preview
 * and the picker. hexText holds the last text written by code, so the watcher can ignore its own
 * writes and restore the field after bad input. cursorPosition carries the caret across rewrites.
 * Clicking the preview reports its colour to the listener, and any click dismisses.
 */
package lib.common.ui.colorpicker;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;

public final class ColorPickerDialog extends Dialog implements View.OnClickListener,
															   ColorPickerView.OnColorChangedListener {

	private ColorPickerView colorPanel;
	private ColorButton previewButton;
	private EditText hexInput;
	private String hexText = null;
	private int cursorPosition = 0;
	private final ColorSelectListener listener;

	public ColorPickerDialog (final Context context,
							  final int initialColor,
							  final ColorSelectListener listener) {
		super(context);
		// The layout is built here in the constructor, so the views exist before any callback uses
		// them.
		setupWindow(initialColor);
		this.listener = listener;
	}

	@Override
	public void onColorChanged (final int color,
								final boolean manual) {
		previewButton.setColor(color);
		if (manual) {
			updateHexText(color);
		}
	}

	@Override
	public void onClick (final View view) {
		if (view == previewButton && listener != null) {
			final int value = previewButton.getColor();
			listener.onColorSelected(value);
		}
		// Any click dismisses, but only the preview button reports a colour.
		dismiss();
	}

	@Override
	public Bundle onSaveInstanceState () {
		final Bundle bundle = super.onSaveInstanceState();
		// The preview follows every change, so its colour is the current choice to save.
		bundle.putInt("new_color", previewButton.getColor());
		return bundle;
	}

	@Override
	public void onRestoreInstanceState (final Bundle savedState) {
		super.onRestoreInstanceState(savedState);
		final int color = savedState.getInt("new_color");
		colorPanel.setColor(color);
	}

	private void setupWindow (final int initialColor) {
		getWindow().setFormat(PixelFormat.RGB_888);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		buildLayout(initialColor);
	}

	private void updateHexText (final int color) {
		final int r = Color.red(color);
		final int g = Color.green(color);
		final int b = Color.blue(color);

		// For example, the colour 0x00A0FF gives "00A0FF".
		hexText = (toHex(r) + toHex(g) + toHex(b)).toUpperCase();

		// Strip leading zeros
		int max = hexText.length();
		final int oldMax = hexText.length();
		// This finds the first non-zero digit. For "00A0FF", max becomes 2 and the text becomes
		// "A0FF". With all zeros, max stays at the full length and the text becomes empty.
		for (int i = 0; i < oldMax; i++) {
			if (hexText.charAt(i) == '0') {
				continue;
			}
			max = i;
			break;
		}

		hexText = hexText.substring(max);
		// The caret moves left by the number of zeros stripped, but never below 0.
		cursorPosition = Math.max(0, cursorPosition - max);

		// setText fires the watcher, which returns early because the text now equals hexText.
		hexInput.setText(hexText);
		hexInput.setSelection(cursorPosition);
	}

	private void buildLayout (final int initialColor) {
		final Rect rect = new Rect();
		getWindow().getDecorView().getWindowVisibleDisplayFrame(rect);
		final float factor = 0.4f;
		// Both the preview and the field are 40% of the shorter side of the visible display frame.
		final int size = Math.min(rect.width(), rect.height());

		final Context context = getContext();
		final LinearLayout surface = new LinearLayout(context);
		surface.setOrientation(LinearLayout.VERTICAL);
		setContentView(surface);

		colorPanel = new ColorPickerView(context);
		previewButton = new ColorButton(context);
		hexInput = new EditText(context);

		final LayoutParams buttonParams = new LayoutParams((int) (factor * size), LayoutParams.WRAP_CONTENT);

		final LinearLayout buttonsLayout = new LinearLayout(context);
		buttonsLayout.setOrientation(LinearLayout.HORIZONTAL);

		final LinearLayout leftLayout = new LinearLayout(context);
		leftLayout.setOrientation(LinearLayout.HORIZONTAL);
		leftLayout.setGravity(Gravity.START);
		leftLayout.addView(previewButton, buttonParams);

		final LinearLayout rightLayout = new LinearLayout(context);
		rightLayout.setOrientation(LinearLayout.HORIZONTAL);
		rightLayout.setGravity(Gravity.END);
		rightLayout.addView(hexInput, buttonParams);

		final LayoutParams leftParams = new LayoutParams(
			LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		leftParams.gravity = Gravity.START;
		buttonsLayout.addView(leftLayout, leftParams);

		final LayoutParams rightParams = new LayoutParams(LayoutParams.MATCH_PARENT,
			LayoutParams.WRAP_CONTENT);
		rightParams.gravity = Gravity.END;
		buttonsLayout.addView(rightLayout, rightParams);

		surface.addView(colorPanel);
		surface.addView(buttonsLayout);
		previewButton.setBorderSize(0.5f);
		previewButton.setText(android.R.string.ok);
		previewButton.setOnClickListener(this);
		colorPanel.setTag("portrait");
		colorPanel.setOnColorChangedListener(this);
		colorPanel.setColor(initialColor);
		// The field starts with the initial colour, the text an unparsable input falls back to.
		updateHexText(initialColor);
		hexInput.setImeOptions(6);
		hexInput.setInputType(528384);
		hexInput.setSingleLine();
		hexInput.setGravity(Gravity.END);
		hexInput.addTextChangedListener(new HexTextWatcher());
	}

	private static String toHex (final int value) {
		final String hex = Integer.toHexString(value);
		// Pads to two digits. For example, 10 gives "a", which becomes "0a".
		return hex.length() == 1 ? "0" + hex : hex;
	}

	private final class HexTextWatcher implements TextWatcher {

		@Override
		public void beforeTextChanged (final CharSequence source,
									   final int start,
									   final int count,
									   final int after) {
		}

		@Override
		public void onTextChanged (final CharSequence source,
								   final int start,
								   final int before,
								   final int count) {
		}

		@Override
		public void afterTextChanged (final Editable newText) {
			final String source = newText.toString();

			// Skips text that this class wrote itself.
			if (source.equals(hexText)) {
				return;
			}

			// Empty input gives opaque black.
			int color = 0xff000000;
			final int possibleCursorPos = hexInput.getSelectionEnd();
			try {
				if (source.isEmpty()) {
					cursorPosition = 0;
				} else {
					final int oldLength = source.length();
					// Converts the caret into a position in the 6-digit form. For example, "A0FF"
					// with the caret at 4 gives 4 + 6 - 4 = 6, capped at 6.
					cursorPosition = Math.min(possibleCursorPos +  6 - oldLength, 6);
					// Non-hex text, or a value too large for an int, throws here and falls through
					// to the restore below.
					color = 0xff000000 | Integer.valueOf(source, 16);
				}

				previewButton.setColor(color);
				colorPanel.setColor(color);
			} catch (final Throwable t) {
				// Restore the last valid text on unparsable input
				hexInput.setText(hexText);
				final int length = hexText.length();
				// The caret is clamped to the restored text, which may be shorter than the saved
				// position.
				final int position = Math.min(cursorPosition, length);
				hexInput.setSelection(position);
			}
		}

	}

	/**
	 * onColorSelected receives the preview's colour, which always has full alpha.
	 */
	public interface ColorSelectListener {

		public void onColorSelected (int color);
	}

}
