/*
 * Clears a mirrored three-part path, limited by progress: it runs right along the bottom edge,
 * turns through a bottom-right corner and climbs the right edge. Progress uses the same
 * fraction-of-total-length scheme, with thresholds for the first line and the arc. The corner
 * radius is four stroke widths, and all points are offset by originX and originY.
 */
package app.shape;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;

public class MirroredArcProgressShape extends BaseShape {
    public float strokeWidth;
    public float originX;
    public float originY;
    public float startX;
    public float endY;
    public float cornerRadius;
    public float progress;
    public float height;
    public float width;

    public MirroredArcProgressShape(float strokeWidth, int originX, int originY, int width, int height, int startX, int startY, float progress) {
        this.strokeWidth = strokeWidth;
        // For example, a stroke of 10 gives a radius of 40.
        cornerRadius = 4.0f * strokeWidth;
        this.originX = originX;
        this.originY = originY;
        this.width = width;
        this.height = height;
        this.progress = progress;
        this.endY = startY;
        // startX is measured from the right edge: width 300, startX 50 and stroke 10 give 300 - 50
        // - 5 = 245.
        this.startX = this.width - startX - strokeWidth / 2.0f;
    }

    // Erases a horizontal line, a quarter arc and a vertical line going up, in that order, up to the given progress.
    @Override
    public void draw(Canvas canvas) {
        Paint clearPaint = getClearPaint();
        clearPaint.setStrokeWidth(this.strokeWidth);
        clearPaint.setStyle(Paint.Style.STROKE);
        clearPaint.setStrokeCap(Paint.Cap.ROUND);
        Path path = new Path();
        float startX = this.startX;
        float startY = height - this.strokeWidth / 2.0f;
        // With width 300 and stroke 10, endX is 278, close to the centre of the arc box that spans
        // 260 to 295.
        float endX = this.width - this.cornerRadius + (this.strokeWidth * 1.8f);
        float lineEndY = height - this.strokeWidth / 2.0f;
        float arcStartX = this.width - this.strokeWidth / 2.0f;
        float arcStartY = height - this.cornerRadius + (this.strokeWidth * 1.8f);
        float arcEndX = this.width - this.strokeWidth / 2.0f;
        float arcEndY = endY;
        float linePart1 = endX - startX;
        float arcLength = (((cornerRadius * 2.0f) * ((float) Math.PI)) / 4.0f);
        // Example: height 100, stroke 10 and startY 20 give arcStartY 78 and a vertical of 58;
        // with the 33-unit line and the 62.83 arc, the total is about 153.83.
        float totalLength = (linePart1 + arcLength) + (arcStartY - arcEndY);
        float percentPerUnit = 100.0f / totalLength;
        float linePart1Percent = (percentPerUnit * linePart1) / 100.0f;
        float arcLengthPercent = (percentPerUnit * arcLength) / 100.0f;
        float currentProgress = progress;
        float arcStartAngle = 0.0f;
        float arcSweepAngle = 90.0f;
        if (currentProgress <= linePart1Percent) {
            // Only this branch shortens the bottom line; past it, the line runs out to the full
            // endX.
            endX = startX + (totalLength * currentProgress);
        } else if (currentProgress <= linePart1Percent + arcLengthPercent) {
            // The start angle goes from 90 (bottom) toward 0 (right side), and the sweep keeps the
            // arc's end fixed at 90, so the arc grows from the right side toward the bottom.
            arcStartAngle = 90.0f - ((90.0f / arcLengthPercent) * (currentProgress - linePart1Percent));
            arcSweepAngle = 90.0f - arcStartAngle;
        } else if (currentProgress > linePart1Percent + arcLengthPercent) {
            // The vertical line rises from arcStartY by the distance left after the line and the
            // arc.
            arcEndY = arcStartY - (((totalLength * currentProgress) - linePart1) - arcLength);
        }
        path.moveTo(originX + startX, originY + startY);
        path.lineTo(originX + endX, originY + lineEndY);
        RectF arcBounds = new RectF();
        // The box's left and top sit four strokes in from width and height; its right and bottom
        // sit half a stroke in.
        arcBounds.set(this.width - this.strokeWidth / 2.0f * 4.0f * 2.0f + originX, height - this.strokeWidth / 2.0f * 4.0f * 2.0f + originY, originX + (this.width - this.strokeWidth / 2.0f), originY + (height - this.strokeWidth / 2.0f));
        if (progress > linePart1Percent) {
            path.addArc(arcBounds, arcStartAngle, arcSweepAngle);
        }
        if (progress > linePart1Percent + arcLengthPercent) {
            path.moveTo(originX + arcStartX, originY + arcStartY);
            path.lineTo(originX + arcEndX, originY + arcEndY);
        }
        canvas.drawPath(path, getClearPaint());
    }
}
