/*
 * Clears pixels along a path made of three segments, keeping only the share of the path that
 * progress asks for. Progress is a fraction from 0 to 1 of the total path length. The segment
 * lengths are summed, and the first two are turned into fraction thresholds that decide how far
 * each segment runs. All points are offset by originX and originY.
 */
package app.shape;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;

public class ArcProgressShape extends BaseShape {
    /**
     * Evaluates to a fixed 40 and does not depend on strokeWidth.
     */
    public float cornerRadius = ((20.0f / 2.0f) * 4.0f);
    public float extentX;
    public float height;
    public float originX;
    public float originY;
    public float progress;
    public float startY;
    public float strokeWidth;
    public float endX;

    public ArcProgressShape(float strokeWidth, int originX, int originY, int extentX, int height, int startX, int startY, float progress) {
        this.strokeWidth = strokeWidth;
        this.originX = originX;
        this.originY = originY;
        this.extentX = extentX;
        this.height = height;
        this.progress = progress;
        this.startY = startY;
        // The startX argument is stored as endX, the x where the bottom line ends at full
        // progress.
        this.endX = startX;
    }

    // Erases a vertical line, a quarter arc and a horizontal line, in that order, up to the given progress.
    @Override
    public void draw(Canvas canvas) {
        Paint clearPaint = getClearPaint();
        clearPaint.setStrokeWidth(this.strokeWidth);
        clearPaint.setStyle(Paint.Style.STROKE);
        clearPaint.setStrokeCap(Paint.Cap.ROUND);
        Path path = new Path();
        float strokeWidth = this.strokeWidth;
        float halfStroke = strokeWidth / 2.0f;
        float lineBottomY = startY;
        // Y where the vertical line meets the corner arc.
        float arcStartY = height - cornerRadius;
        float arcStartX = cornerRadius + halfStroke;
        float arcEndY = height - halfStroke;
        float lineEndX = endX + halfStroke;
        float bottomLineY = height - halfStroke;
        // Length of the vertical segment, from startY down to the arc.
        float linePart1 = arcStartY - lineBottomY;
        // Quarter of a circle of radius cornerRadius, matching the drawn arc.
        float arcLength = ((cornerRadius * 2.0f) * ((float) Math.PI)) / 4.0f;
        // Example: startY 0, height 140, startX 200, stroke 10 gives a vertical of 100, an arc of
        // 62.83 and a bottom line of 205 - 45 = 160, for a total of about 322.83.
        float totalLength = (linePart1 + arcLength) + (lineEndX - arcStartX);
        float percentPerUnit = 100.0f / totalLength;
        // percentPerUnit times a length over 100 reduces to length over total, a fraction; in the
        // example the line is about 0.31 and the arc about 0.195.
        float linePart1Percent = (percentPerUnit * linePart1) / 100.0f;
        float arcLengthPercent = (percentPerUnit * arcLength) / 100.0f;
        float currentProgress = progress;
        float lineX;
        float lineY;
        float arcSweepAngle;
        float arcStartAngle;
        if (currentProgress <= linePart1Percent) {
            // totalLength * progress turns the fraction back into a distance along the path; for
            // example, progress 0.2 reaches 64.6 units below startY.
            lineY = lineBottomY + (totalLength * currentProgress);
            lineX = halfStroke;
            arcStartAngle = 90.0f;
            arcSweepAngle = 90.0f;
        } else if (currentProgress <= linePart1Percent + arcLengthPercent) {
            lineX = halfStroke;
            lineY = arcStartY;
            // The start angle moves from 180 (left side) toward 90 (bottom) as progress crosses
            // the arc, with the sweep ending at 180; halfway through, that is start 135 and sweep
            // 45.
            arcStartAngle = 180.0f - ((90.0f / arcLengthPercent) * (currentProgress - linePart1Percent));
            arcSweepAngle = 180.0f - arcStartAngle;
        } else {
            lineX = halfStroke;
            lineY = arcStartY;
            if (currentProgress > linePart1Percent + arcLengthPercent) {
                // The bottom line gets whatever distance remains after the first two segments; in
                // the example, progress 0.8 gives 258.26 - 100 - 62.83 = 95.43, so it ends at x
                // 140.43.
                lineEndX = arcStartX + (((totalLength * currentProgress) - linePart1) - arcLength);
            }
            arcStartAngle = 90.0f;
            arcSweepAngle = 90.0f;
        }
        path.moveTo(originX + lineX, originY + lineBottomY);
        path.lineTo(originX + lineX, originY + lineY);
        RectF arcBounds = new RectF();
        // Box for the arc, with its left edge on the vertical line and its bottom on the bottom
        // line.
        arcBounds.set(originX + lineX, originY + (height - (cornerRadius * 2.0f)), originX + lineX + (cornerRadius * 2.0f), originY + (height - (strokeWidth / 2.0f)));
        // The arc and the bottom line are added only once progress passes their thresholds.
        if (progress > linePart1Percent) {
            path.addArc(arcBounds, arcStartAngle, arcSweepAngle);
        }
        if (progress > linePart1Percent + arcLengthPercent) {
            path.moveTo(originX + arcStartX, originY + arcEndY);
            path.lineTo(originX + lineEndX, originY + bottomLineY);
        }
        // Drawing with the CLEAR-mode paint set up above makes the stroked pixels transparent.
        canvas.drawPath(path, getClearPaint());
    }
}
