package glyph;

import android.graphics.Paint;

/**
 * One stroke or filled shape of a letter drawing: its SVG path data and how it is painted.
 */
public class GlyphPath {
    public String pathData = "";
    public Paint.Style style = Paint.Style.STROKE;
    public int color;
    public float strokeWidth;

    public void setPath(String pathData) { this.pathData = pathData; }
    public void setStyle(Paint.Style style) { this.style = style; }
    public void setColor(int color) { this.color = color; }
    public void setStrokeWidth(float strokeWidth) { this.strokeWidth = strokeWidth; }
}
