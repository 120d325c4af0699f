// Stand-in for the MaterialFancyButton library view (not served by any registry reached here):
// a button with a text (android:text or setText) and an icon left of it.
package com.rilixtech.materialfancybutton;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.Button;

public class MaterialFancyButton extends Button {

    public MaterialFancyButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setIconResource(Drawable icon) {
        setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);
    }
}
