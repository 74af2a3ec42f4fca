package svgpath;

import android.graphics.Path;

/**
 * A glyph's outline built from its path data, with its longest contour length for the drawing
 * animation.
 */
public class PathInfo {
    public Path path;
    public float length;
}
