// Stand-in for the WheelPicker library (com.aigestudio.wheelpicker, a scrolling wheel picker; not served here): a vertical list of items dragged past a centre line, reporting the item it settles on.
package com.aigestudio.wheelpicker;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import java.util.ArrayList;
import java.util.List;

public class WheelPicker extends View {
    public interface OnItemSelectedListener { void onItemSelected(WheelPicker picker, Object data, int position); }

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private List data = new ArrayList();
    private int visibleCount = 5, position, textColor = Color.BLACK, curtainColor = Color.TRANSPARENT;
    private boolean curtain, atmospheric, curved;
    private float offset, lastY;
    private OnItemSelectedListener listener;

    public WheelPicker(Context context) { this(context, null); }
    public WheelPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(18 * getResources().getDisplayMetrics().scaledDensity);
    }

    public void setData(List data) { this.data = data == null ? new ArrayList() : data; position = Math.min(position, Math.max(0, this.data.size() - 1)); invalidate(); }
    public List getData() { return data; }
    public void setVisibleItemCount(int count) { visibleCount = Math.max(1, count); requestLayout(); }
    public void setCurtain(boolean curtain) { this.curtain = curtain; invalidate(); }
    public void setCurtainColor(int color) { curtainColor = color; invalidate(); }
    public void setAtmospheric(boolean atmospheric) { this.atmospheric = atmospheric; invalidate(); }
    public void setCurved(boolean curved) { this.curved = curved; invalidate(); }
    public void setItemTextColor(int color) { textColor = color; invalidate(); }
    public void setItemTextSize(int size) { paint.setTextSize(size); requestLayout(); }
    public void setSelectedItemPosition(int position) { if (position >= 0 && position < data.size()) { this.position = position; offset = 0; invalidate(); } }
    public int getCurrentItemPosition() { return position; }
    public void setOnItemSelectedListener(OnItemSelectedListener listener) { this.listener = listener; }

    private float itemHeight() { return paint.getTextSize() * 2; }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        setMeasuredDimension(resolveSize(Math.round(paint.getTextSize() * 5), widthSpec), resolveSize(Math.round(itemHeight() * visibleCount), heightSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float h = itemHeight(), cy = getHeight() / 2f;
        if (curtain) { paint.setColor(curtainColor); canvas.drawRect(0, cy - h / 2, getWidth(), cy + h / 2, paint); }
        for (int i = -visibleCount / 2 - 1; i <= visibleCount / 2 + 1; i++) {
            int p = position + i;
            if (p < 0 || p >= data.size()) continue;
            float y = cy + i * h + offset, d = Math.min(1f, Math.abs(y - cy) / (h * (visibleCount / 2f + 0.5f)));
            paint.setColor(textColor);
            if (atmospheric) paint.setAlpha(Math.round(255 * (1 - d * 0.8f)));
            canvas.save();
            // Curving only squeezes items vertically toward the edges, while the library's curved
            // wheel draws a 3D rotation.
            if (curved) canvas.scale(1, 1 - d * 0.4f, getWidth() / 2f, y);
            canvas.drawText(String.valueOf(data.get(p)), getWidth() / 2f, y - (paint.descent() + paint.ascent()) / 2, paint);
            canvas.restore();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float h = itemHeight();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: lastY = event.getY(); return true;
            case MotionEvent.ACTION_MOVE:
                offset += event.getY() - lastY;
                lastY = event.getY();
                while (offset > h / 2 && position > 0) { position--; offset -= h; }
                while (offset < -h / 2 && position < data.size() - 1) { position++; offset += h; }
                invalidate();
                return true;
            // Releasing stops the wheel at once on the current item, with no fling or settling
            // scroll as in the library, and the listener fires on every release, even when the
            // item is unchanged.
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                offset = 0;
                invalidate();
                if (listener != null && !data.isEmpty()) listener.onItemSelected(this, data.get(position), position);
                return true;
        }
        return super.onTouchEvent(event);
    }
}
