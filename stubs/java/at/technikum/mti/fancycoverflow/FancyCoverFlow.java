/*
 * Small working replacement for the FancyCoverFlow library: a Gallery that turns and shrinks the
 * items beside the selected one, the more the farther they are from the centre.
 */
package at.technikum.mti.fancycoverflow;

import android.content.Context;
import android.graphics.Camera;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Transformation;
import android.widget.Gallery;

public class FancyCoverFlow extends Gallery {

    private final Camera camera = new Camera();
    private int maxRotation = 0;
    private float unselectedScale = 1f;

    public FancyCoverFlow(Context context) {
        super(context);
        setStaticTransformationsEnabled(true);
    }

    public FancyCoverFlow(Context context, AttributeSet attrs) {
        super(context, attrs);
        setStaticTransformationsEnabled(true);
    }

    /** Rotation in degrees (around the vertical axis) of an item one place away from the centre. */
    public void setMaxRotation(int maxRotation) {
        this.maxRotation = maxRotation;
    }

    /** Scale of an item one place away from the centre; 1 keeps all items full size. */
    public void setUnselectedScale(float unselectedScale) {
        this.unselectedScale = unselectedScale;
    }

    @Override
    protected boolean getChildStaticTransformation(View child, Transformation t) {
        super.getChildStaticTransformation(child, t);
        int width = child.getWidth();
        int height = child.getHeight();
        if (width == 0) {
            return true;
        }
        float centre = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight()) / 2f;
        float offset = (child.getLeft() + width / 2f - centre) / width;
        offset = Math.max(-1f, Math.min(1f, offset));

        Matrix matrix = t.getMatrix();
        camera.save();
        camera.rotateY(-offset * maxRotation);
        camera.getMatrix(matrix);
        camera.restore();
        matrix.preTranslate(-width / 2f, -height / 2f);
        matrix.postTranslate(width / 2f, height / 2f);
        float scale = 1f - (1f - unselectedScale) * Math.abs(offset);
        matrix.postScale(scale, scale, width / 2f, height / 2f);
        t.setTransformationType(Transformation.TYPE_BOTH);
        return true;
    }
}
