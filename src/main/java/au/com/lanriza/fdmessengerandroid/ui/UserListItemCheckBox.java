/*
 * Defines a list-entry check box that tints both its box and its label with one colour list: light
 * primary text colour when unchecked, and a dedicated colour when checked.
 */
package au.com.lanriza.fdmessengerandroid.ui;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.support.v7.widget.AppCompatCheckBox;
import android.util.AttributeSet;

import au.com.lanriza.fdmessengerandroid.R;

public class UserListItemCheckBox extends AppCompatCheckBox {

    public UserListItemCheckBox(Context context) {
        this(context, null);
    }

    public UserListItemCheckBox(Context context, AttributeSet attrs) {
        // Passes the app's checkboxStyle attribute as the default style, so XML inflation through
        // this constructor picks up that theme style.
        this(context, attrs, R.attr.checkboxStyle);
    }

    @SuppressWarnings("deprecation")
    public UserListItemCheckBox(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        Resources res = getResources();

        // Each state row pairs with the colour at the same index: unchecked first, checked second.
        int[][] states = new int[][] {
                new int[] { -android.R.attr.state_checked }, // unchecked
                new int[] { android.R.attr.state_checked } // checked
        };

        int[] colors = new int[] {
                res.getColor(android.R.color.primary_text_light),
                res.getColor(R.color.userListCheckboxCheckedForeground)
        };

        ColorStateList colorStateList = new ColorStateList(states, colors);

        // Tints the box through the AppCompat support method.
        this.setSupportButtonTintList(colorStateList);

        // This sets the text colour of the checkbox
        this.setTextColor(colorStateList);
    }
}
