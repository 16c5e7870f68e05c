/*
 * Styles a RadioGroup's children as one segmented control: the first child gets a left-edge
 * background, the last gets a right-edge one, and any children between them get a middle one, all
 * from the blue or grey set chosen by color. Backgrounds are applied once the XML children are
 * inflated and again on each setColor call.
 */
package es.zenravia.mokmok.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RadioGroup;

import es.zenravia.mokmok.R;

public class SegmentedRadioGroup extends RadioGroup {

	private final int LEFT = 0, MIDDLE = 1, RIGHT = 2;

	public static final int BLUE = 0;
	public static final int GREY = 1;

	private int color = BLUE;

	public SegmentedRadioGroup(Context context) {
		super(context);
	}

	public SegmentedRadioGroup(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		changeButtonsImages();
	}

	private void changeButtonsImages() {

		// With three children, child 0 gets the left drawable, child 1 the middle one and child 2
		// the right one; with zero or one child nothing is changed.
		int count = super.getChildCount();
		if (count > 1) {
			// Change background style for buttons.
			super.getChildAt(0).setBackgroundResource(getDrawable(color, LEFT));

			for (int i = 1; i < count - 1; i++) {
				super.getChildAt(i).setBackgroundResource(getDrawable(color, MIDDLE));
			}
			super.getChildAt(count - 1).setBackgroundResource(getDrawable(color, RIGHT));
		}
	}

	private int getDrawable(int color, int boton) {

		switch (color) {
		case BLUE:
			switch(boton){
			case LEFT:
				return R.drawable.segment_radio_left;
			case MIDDLE:
				return R.drawable.segment_radio_middle;
			case RIGHT:
				return R.drawable.segment_radio_right;
			default:
				return 0;
			}
		case GREY:
			switch(boton){
			case LEFT:
				return R.drawable.segment_radio_left_grey;
			case MIDDLE:
				return R.drawable.segment_radio_middle_grey;
			case RIGHT:
				return R.drawable.segment_radio_right_grey;
			default:
				return 0;
			}

		}

		// A color other than BLUE or GREY returns 0, which setBackgroundResource treats as no
		// background.
		return 0;
	}

	public void setColor(int color) {
		this.color = color;
		changeButtonsImages();
	}
}
