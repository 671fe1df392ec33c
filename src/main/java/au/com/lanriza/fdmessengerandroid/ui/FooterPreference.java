/*
 * Treats its bound view as a single TextView and shows the preference's summary as its text.
 */
package au.com.lanriza.fdmessengerandroid.ui;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

public class FooterPreference extends Preference {

    private TextView textView;

    public FooterPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
        // This cast requires the layout root to be a TextView, otherwise ClassCastException is
        // thrown.
        textView = (TextView) view;
        textView.setText(getSummary());
    }
}
