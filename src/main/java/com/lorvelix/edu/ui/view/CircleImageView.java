/*
 * Subclass of PorterShapeImageView that adds only the constructor taking a context and XML
 * attributes.
 */
package com.lorvelix.edu.ui.view;

import android.content.Context;
import android.util.AttributeSet;

public class CircleImageView extends PorterShapeImageView {
    public CircleImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
