/*
 * Paints a full-view tinted layer, then a list of shapes on top of it, each stored under an
 * integer id. The put methods add a shape, or replace the one stored under the same id at its
 * existing position, so draw order follows the order in which ids were first added. onDraw and
 * clearItems hold the list's lock while using it. The put methods do not request a redraw, so
 * their changes appear on the next draw.
 */
package overlays;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;

import app.shape.ArcProgressShape;
import app.shape.BaseShape;
import app.shape.CircleShape;
import app.shape.MirroredArcProgressShape;
import app.shape.RoundRectShape;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class EffectOverlayView extends View {
    /**
     * An ARGB value with an alpha byte of 0xE6 (230 of 255), so what lies beneath the overlay
     * shows through slightly.
     */
    public int backgroundOverlayColor = Color.parseColor("#E6004AA9");

    /**
     * Created in initOverlay, which the constructor calls, and used as the lock object in onDraw
     * and clearItems.
     */
    public List<EffectItem> items;

    public EffectOverlayView(Context context) {
        super(context);

        initOverlay();
    }

    /**
     * Replaces, in place, every stored item whose id matches; a new item is appended at the end
     * only when none matches. The other three put methods follow the same steps for their shape
     * types.
     */
    public void putCircleEffect(int id, CircleShape effect){
        boolean isEffectFound = false;

        if(items.size() > 0){
            for(int i = 0; i < items.size(); i++){
                if(items.get(i).getEffectId() == id) {
                    items.set(i, new EffectItem(id, effect));
                    isEffectFound = true;
                }
            }

            if(isEffectFound)
                return;
        }

        items.add(new EffectItem(id, effect));
    }

    public void putArcProgressEffect(int id, ArcProgressShape effect){
        boolean isEffectFound = false;

        if(items.size() > 0){
            for(int i = 0; i < items.size(); i++){
                if(items.get(i).getEffectId() == id) {
                    items.set(i, new EffectItem(id, effect));
                    isEffectFound = true;
                }
            }

            if(isEffectFound)
                return;
        }

        items.add(new EffectItem(id, effect));
    }

    public void putMirroredArcProgressEffect(int id, MirroredArcProgressShape effect){
        boolean isEffectFound = false;

        if(items.size() > 0){
            for(int i = 0; i < items.size(); i++){
                if(items.get(i).getEffectId() == id) {
                    items.set(i, new EffectItem(id, effect));
                    isEffectFound = true;
                }
            }

            if(isEffectFound)
                return;
        }

        items.add(new EffectItem(id, effect));
    }

    public void putRoundRectEffect(int id, RoundRectShape effect){
        boolean isEffectFound = false;

        if(items.size() > 0){
            for(int i = 0; i < items.size(); i++){
                if(items.get(i).getEffectId() == id) {
                    items.set(i, new EffectItem(id, effect));
                    isEffectFound = true;
                }
            }

            if(isEffectFound)
                return;
        }

        items.add(new EffectItem(id, effect));
    }

    public final void initOverlay(){
        items = new ArrayList<EffectItem>();

        // Drawing cache and a software layer are turned on once here; the software layer makes the
        // view's canvas calls render on the CPU instead of through hardware acceleration.
        setDrawingCacheEnabled(true);

        setLayerType(View.LAYER_TYPE_SOFTWARE, null);
    }

    public void clearItems(){
        synchronized (items) {
            items.clear();
        }
        // postInvalidate may be called from any thread; it schedules a redraw that shows only the
        // tint.
        postInvalidate();
    }

    public int getBackgroundOverlayColor() {
        return backgroundOverlayColor;
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // The tint fills the canvas first, so each shape is painted over it.
        canvas.drawColor(backgroundOverlayColor);

        synchronized (items) {
            for(EffectItem item : items){
                BaseShape shape = item.getEffect();
                shape.draw(canvas);
            }
        }
    }

    /**
     * Pairs an id with a shape; the put methods compare these ids to decide between replacing and
     * appending.
     */
    public static class EffectItem implements Serializable {

        public int effectId;
        public BaseShape effect;

        public EffectItem(int id, BaseShape effect){
            this.effectId = id;
            this.effect = effect;
        }

        public int getEffectId() {
            return effectId;
        }

        public BaseShape getEffect() {
            return effect;
        }

    }

    public void setBackgroundOverlayColor(int backgroundOverlayColor) {
        this.backgroundOverlayColor = backgroundOverlayColor;
    }
}
