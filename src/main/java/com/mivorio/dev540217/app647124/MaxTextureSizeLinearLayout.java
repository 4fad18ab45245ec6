/*
 * Layout that reads the hardware canvas's maximum bitmap width and height into the static
 * TextureLimits fields during its first draw, then turns its own drawing back off.
 */
package com.mivorio.dev540217.app647124;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class MaxTextureSizeLinearLayout extends LinearLayout {

    public MaxTextureSizeLinearLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // turn on onDraw()
        setWillNotDraw(false);
    }

    public MaxTextureSizeLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        // turn on onDraw()
        setWillNotDraw(false);
    }

    @Override
    public void onDraw(Canvas c) {
        super.onDraw(c);
        // The limits are read only from a hardware-accelerated canvas on API 14 and up; a first
        // draw on a software canvas records nothing, and no later draw retries.
        if (Build.VERSION.SDK_INT >= 14 && c.isHardwareAccelerated()) {
            TextureLimits.maxBitmapWidth = c.getMaximumBitmapWidth();
            TextureLimits.maxBitmapHeight = c.getMaximumBitmapHeight();
        }
        // stop getting onDraw() calls
        setWillNotDraw(true);
    }
}
