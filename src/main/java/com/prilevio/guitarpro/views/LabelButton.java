/*
 * Button with one fixed look: a background drawable, centered 14 sp text in a resource color, a
 * minimum width and side padding. Each of the three constructors applies this styling after the
 * superclass constructor, so it replaces any of these values given as XML attributes.
 */
package com.prilevio.guitarpro.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;

import androidx.appcompat.widget.AppCompatButton;

import com.privilio.playguitarhits.R;

public class LabelButton extends AppCompatButton
{

    public LabelButton(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);

        initVars();
    }

    public LabelButton(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        initVars();
    }


    public LabelButton(Context context)
    {
        super(context);

        initVars();
    }

    private void initVars() {
        setBackgroundResource(R.drawable.label_button_drawable);

        setTextSize(14);

        setTextColor(getResources().getColor(R.color.label_button_text));

        setGravity(Gravity.CENTER);

        // Both values are pixels, not dp, so they do not scale with screen density.
        setMinWidth(86);
        setPadding(8, 0, 8, 0);
    }

}
