// Replacement of the cover-flow widget, which cannot be had here: a plain Gallery, built from
// a layout, without the 3D cover effect.
package pl.polidea.coverflow;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Gallery;

@SuppressWarnings("deprecation")
public class CoverFlow extends Gallery {
    public CoverFlow(Context context) {
        super(context);
    }

    public CoverFlow(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
