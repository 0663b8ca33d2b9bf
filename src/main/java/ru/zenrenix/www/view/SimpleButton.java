package ru.zenrenix.www.view;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatButton;

/**
 * The app's plain button; its look comes from the background the screens set.
 */
public class SimpleButton extends AppCompatButton {
    /**
     * For panels built in code.
     */
    public SimpleButton(Context context) {
        super(context);
    }

    /**
     * The constructor that layout inflation calls.
     */
    public SimpleButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
