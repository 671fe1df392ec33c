/*
 * Defines an image button tinted with the accent colour while enabled and with a separate colour
 * while disabled, on Lollipop and later.
 */
package au.com.lanriza.fdmessengerandroid.ui;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.os.Build;
import android.support.v7.widget.AppCompatImageButton;
import android.util.AttributeSet;

import au.com.lanriza.fdmessengerandroid.R;

public class SendButton extends AppCompatImageButton {
    public SendButton(Context context) {
        this(context, null, 0);
    }

    public SendButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SendButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // setImageTintList exists only from Lollipop on, so older devices keep the untinted image.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return;
        }

        Resources res = getResources();
        // Rows are matched in order and paired with colours by index: the first matches enabled
        // views and the negated second matches the rest.
        int[][] states = new int[][] {
                new int[] { android.R.attr.state_enabled }, // enabled
                new int[] {-android.R.attr.state_enabled}, // disabled
        };
        int[] colors = new int[] {
                res.getColor(R.color.accent),
                res.getColor(R.color.sendButtonDisabled)
        };

        this.setImageTintList(new ColorStateList(states, colors));
    }
}
