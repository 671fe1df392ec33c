/*
 * Defines an image button that swaps between its normal image and a pressed image on each click,
 * keeping a down flag that callers can read or set. The normal image is the drawable the button
 * holds after inflation, and the pressed image comes from the pressedImage attribute.
 */
package au.com.lanriza.fdmessengerandroid.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.support.v7.app.AppCompatDelegate;
import android.support.v7.widget.AppCompatImageButton;
import android.util.AttributeSet;

import au.com.lanriza.fdmessengerandroid.R;

public class PriorityButton extends AppCompatImageButton {

    private Drawable normalDrawable;
    private Drawable pressedDrawable;

    private Boolean buttonDown = false;

    static {
        // Runs once when the class loads and turns on AppCompat vector loading from resources for
        // the whole app.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    }

    public PriorityButton(Context context) {
        this(context, null, 0);
    }

    public PriorityButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PriorityButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        TypedArray a = getContext().obtainStyledAttributes(
                attrs,
                R.styleable.PriorityButton,
                defStyle,
                0
        );

        // Captured during construction, so it is the image set in the layout; an image set later
        // is replaced by the next state change.
        normalDrawable = getDrawable();

        // The pressedImage attribute must be set, because resource ID 0 cannot be loaded.
        pressedDrawable = getResources().getDrawable(a.getResourceId(R.styleable.PriorityButton_pressedImage, 0));

        a.recycle();
    }

    public Boolean isButtonDown() {
        return buttonDown;
    }

    public void setButtonDown(Boolean down) {
        buttonDown = down;
        updateState();
    }

    public void toggleButtonDown() {
        setButtonDown(!isButtonDown());
    }

    private void updateState() {
        setImageDrawable(isButtonDown() ? pressedDrawable : normalDrawable);
    }

    @Override
    public boolean performClick() {
        // Toggles before the base click so that click listeners already see the new state.
        toggleButtonDown();
        return super.performClick();
    }
}
