/*
 * Frame layout that inflates custom_nodata_page and shows one title text. The text comes from the
 * first styleable attribute or, later, from setText. Each constructor runs init only outside edit
 * mode, so in a layout editor nothing is inflated and title stays null.
 */
package ir.elnonor.pishkhan.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import ir.elnonor.pishkhan.R;

public class CustomNoDataPage extends FrameLayout {

    public static final int TEXT_LENGHT_LIMIT = 100;
    TextView title;
    private String text;
    private boolean isMoreShowed;

    public CustomNoDataPage(Context context) {
        super(context);
        if (!isInEditMode())
            init(null);
    }

    public CustomNoDataPage(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (!isInEditMode())
            init(attrs);
    }

    public CustomNoDataPage(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        if (!isInEditMode())
            init(attrs);
    }

    /**
     * Inflates without a parent, finds the title, applies the styled text if one is present, then
     * adds the inflated view as this frame's only child.
     */
    private void init(AttributeSet attrs) {
        View view = inflate(getContext(), R.layout.custom_nodata_page, null);
        title = (TextView) view.findViewById(R.id.customNoDataPage_title);

        if (attrs != null) {
            // first attribute of the CustomNoDataPage styleable holds the text
            String text = getContext().obtainStyledAttributes(attrs, R.styleable.CustomNoDataPage).getString(0);
            if (text != null) {
                title.setText(text);
            }
        }
        addView(view);
    }

    /**
     * Needs init to have run, since title is set only there; the int overload takes a string
     * resource id.
     */
    public void setText(String text) {
        title.setText(text);
    }

    public void setText(int resourceId) {
        title.setText(resourceId);
    }

}
