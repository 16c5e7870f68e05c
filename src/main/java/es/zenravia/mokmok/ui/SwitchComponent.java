package es.zenravia.mokmok.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CheckBox;

/**
 * Two-state switch. A click toggles it before the click listener runs, so the listener reads
 * the new state with isChecked().
 */
public class SwitchComponent extends CheckBox {

	public SwitchComponent(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
