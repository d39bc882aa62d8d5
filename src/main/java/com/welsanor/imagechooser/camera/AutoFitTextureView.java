/*
 * TextureView that, once given an aspect ratio, sets its measured size to that ratio. It keeps one
 * of the parent-given dimensions and scales the other from it. setAspectRatio stores the ratio and
 * requests a new layout, and onMeasure applies it on the next pass.
 */
package com.welsanor.imagechooser.camera;

import android.content.Context;
import android.util.AttributeSet;
import android.view.TextureView;
import android.view.View;

import unnamed.Logger;

public final class AutoFitTextureView extends TextureView {
    /**
     * ratioWidth and ratioHeight start at 0, which means no ratio; onMeasure then uses the given
     * size as is.
     */
    public int ratioHeight;
    public int ratioWidth;

    public AutoFitTextureView(Context context) {
        this(context, null, 0);
    }

    @Override // android.view.View
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int size = View.MeasureSpec.getSize(widthMeasureSpec);
        int size2 = View.MeasureSpec.getSize(heightMeasureSpec);
        Logger.debug("width: " + size + ", height: " + size2);
        int ratioWidth = this.ratioWidth;
        // Checking both for 0 avoids dividing by ratioHeight or ratioWidth when either is zero.
        if (ratioWidth == 0 || this.ratioHeight == 0) {
            setMeasuredDimension(size, size2);
        } else if (size > (size2 * ratioWidth) / this.ratioHeight) {
            setMeasuredDimension(size, (this.ratioHeight * size) / ratioWidth);
        } else {
            setMeasuredDimension((ratioWidth * size2) / this.ratioHeight, size2);
        }
    }

    public final void setAspectRatio(int width, int height) {
        // Zero passes this check and turns the ratio off, as in onMeasure.
        if (width < 0 || height < 0) {
            throw new IllegalArgumentException("Size cannot be negative.");
        }
        Logger.debug("ratioWidth: " + width + ", ratioHeight:" + height);
        this.ratioWidth = width;
        this.ratioHeight = height;
        // Causes onMeasure to run again with the new ratio.
        requestLayout();
    }

    public AutoFitTextureView(Context context, AttributeSet attributeSet) {
        this(context, attributeSet, 0);
    }

    public AutoFitTextureView(Context context, AttributeSet attributeSet, int defStyleAttr) {
        super(context, attributeSet, defStyleAttr);
    }
}
