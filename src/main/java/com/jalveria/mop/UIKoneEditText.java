/*
 * Text field that, outside the layout editor, draws with a font bundled in the app's assets and
 * caps input length with a single length filter whose limit comes from the view's own maxLength
 * styleable attribute.
 */
package com.jalveria.mop;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Typeface;
import android.text.InputFilter;
import android.util.AttributeSet;
import android.widget.EditText;

public class UIKoneEditText extends EditText {

	public UIKoneEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		// The layout preview skips this block, so there the field keeps the default font and gets
		// no length filter from this code.
		if (!this.isInEditMode()) {
			this.setTypeface(Typeface.createFromAsset(context.getAssets(),
					"KONE_Information_v12.otf"));

			TypedArray styledAttrs = context.obtainStyledAttributes(attrs,
					R.styleable.UIKoneEditText);
			// An absent value sets no limit.
			int maxLength = styledAttrs.getInt(R.styleable.UIKoneEditText_maxLength, Integer.MAX_VALUE);
			// The limit is copied into a local before recycling, since the TypedArray must not be
			// read after recycle.
			styledAttrs.recycle();
			InputFilter[] filters = new InputFilter[1];
			filters[0] = new InputFilter.LengthFilter(maxLength);
			// setFilters replaces the whole filter array, so any filter set before this point is
			// dropped.
			this.setFilters(filters);
		}

	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		canvas.save();
		
		canvas.restore();
	}

}
