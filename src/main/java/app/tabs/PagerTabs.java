/*
 * Keeps up to three tab labels and a sliding indicator in step with a ViewPager2 whose pages are
 * numbered 0 to 2. A page-change callback registered in the constructor moves the indicator's
 * layout weight while a scroll runs. It also recolors the labels by blending normal and selected
 * colors by the scroll fraction, and bolds the selected label. When a scroll returns to idle,
 * applyTabStyles snaps every view to the settled page. The callback shares currentPage,
 * settleState, offset and scrollState with setCurrentPage, which seeds them; until setViews runs,
 * the null checks skip each view step.
 */
package app.tabs;

import android.graphics.Typeface;
import android.view.View;
import android.widget.LinearLayout;

import androidx.viewpager2.widget.ViewPager2;

import com.norvotix.widgets.textview.TextViewCustom;

import androidx.core.graphics.ColorUtils;

public class PagerTabs
{
    // Fields
    public final ViewPager2 pager;
    /**
     * Text color of the label for the page in focus; every other label uses normalColor.
     */
    public int selectedColor;
    public int normalColor;
    public int colorFrom;
    public int colorTo;
    public int colorMid;

    /**
     * Page the scroll logic measures from; the scroll handler keeps it within 0 to 2, and it is
     * re-read from the pager when a scroll settles.
     */
    public int currentPage = 1;
    /**
     * Direction flag used while currentPage is 1: 1 means not yet decided, 2 means moving toward
     * page 2, 0 means moving toward page 0.
     */
    public int settleState = 1;
    /**
     * Last positionOffset handled by onPageScrolled; the next offset is compared with it to find
     * the direction and page jumps.
     */
    public float offset = 0;
    /**
     * Previous scroll state, so onPageScrollStateChanged reacts to transitions rather than to
     * single states.
     */
    public int scrollState = ViewPager2.SCROLL_STATE_IDLE;

    public final float maxScale = 1.0f;
    public final float minScale = 1.0f;

    /**
     * Placed by its LinearLayout weight, so its layout params must be LinearLayout.LayoutParams or
     * the casts below throw ClassCastException.
     */
    public View indicator;
    public View divider;
    /**
     * In applyTabStyles and onPageSelected, tabLeft stands for page 0, tabRight for page 1 and
     * tabMiddle for page 2.
     */
    public TextViewCustom tabLeft;
    public TextViewCustom tabRight;
    public TextViewCustom tabMiddle;

    // CTOR
    public PagerTabs(ViewPager2 pager)
    {
        this.pager = pager;

        // The anonymous callback holds a reference to this instance, so it lives as long as the
        // pager keeps the callback registered.
        pager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback()
        {
            @Override
            public void onPageScrollStateChanged(int state)
            {
                super.onPageScrollStateChanged(state);

                // Only the move into idle from dragging or settling snaps the styles, so repeated
                // idle reports do nothing.
                if (scrollState != ViewPager2.SCROLL_STATE_IDLE && state == ViewPager2.SCROLL_STATE_IDLE)
                {
                    currentPage = pager.getCurrentItem();

                    settleState = 1;
                    applyPageStyles(currentPage);
                }
                else if (state == ViewPager2.SCROLL_STATE_DRAGGING && scrollState == ViewPager2.SCROLL_STATE_SETTLING)
                {
                    // A new drag during settling restarts from the pager's current item with the
                    // direction undecided again.
                    settleState = 1;
                    currentPage = pager.getCurrentItem();
                }
                // Stored after the checks so that they compare against the previous state.
                scrollState = state;
            }

            @Override
            public void onPageScrolled(final int position, float positionOffset, int positionOffsetPixels)
            {
                super.onPageScrolled(position, positionOffset, positionOffsetPixels);

                // The indicator follows the scroll through its layout weight
                if (getIndicator() != null)
                {
                    // Weight is the page plus the fraction, e.g. position 0 with offset 0.25 gives
                    // 0.25; an offset of exactly 0 leaves the weight for applyTabStyles to set to
                    // a whole number.
                    if (positionOffset > 0)
                    {
                        LinearLayout.LayoutParams parameter = (LinearLayout.LayoutParams) getIndicator().getLayoutParams();

                        parameter.weight = position + positionOffset;

                        getIndicator().setLayoutParams(parameter);
                    }
                }

                // Offsets of exactly 0 or 1 are skipped, leaving pages that are fully in place to
                // applyTabStyles.
                if ( positionOffset > 0.f && positionOffset < 1 )
                {
                    // A large jump of the offset means the page changed during the scroll
                    if (getOffset() - positionOffset > 0.4f)
                    {
                        setOffset(0);
                        currentPage++;
                        settleState = 1;

                        if (currentPage > 2) currentPage = 2;
                    }
                    else if(positionOffset - getOffset() > 0.4f)
                    {
                        setOffset(positionOffset + positionOffset);
                        currentPage--;
                        settleState = 1;

                        if (currentPage < 0) currentPage = 0;
                    }

                    // Redraws only when the offset changed; after a jump the stored offset no
                    // longer matches, so a redraw follows.
                    if (getOffset() != positionOffset)
                    {
                        // tLeft is always 0, so every scale computed below works out to 1.
                        float tLeft = positionOffset * 0f;

                        float tLeftScale = 1;
                        float tMidScale = 1;
                        float tRightScale = 1;

                        ColorUtils.blendARGB(getColorFrom(), getColorTo(), positionOffset);
                        // Defaults used when currentPage is outside 0 to 2: left and middle stay
                        // normal and right blends toward selected.
                        int tLeftColor = ColorUtils.blendARGB(getNormalColor(), getNormalColor(), positionOffset);
                        int tRightColor = ColorUtils.blendARGB(getNormalColor(), getSelectedColor(), positionOffset);
                        int tMidColor = ColorUtils.blendARGB(getNormalColor(), getNormalColor(), positionOffset);

                        switch (currentPage)
                        {
                            case 0:
                            {
                                ColorUtils.blendARGB(getColorFrom(), getColorTo(), positionOffset);
                                // Moving off page 0, left fades from selected to normal while
                                // right (page 1) does the reverse; at offset 0.5 both get the
                                // midpoint color.
                                tLeftColor = ColorUtils.blendARGB(getSelectedColor(), getNormalColor(), positionOffset);
                                tRightColor = ColorUtils.blendARGB(getNormalColor(), getSelectedColor(), positionOffset);
                                tMidColor = ColorUtils.blendARGB(getNormalColor(), getNormalColor(), positionOffset);

                                tRightScale = 1.f + tLeft;
                                tLeftScale = 1.f - tLeft;
                                break;
                            }
                            case 1:
                            {
                                // The scroll direction is decided on the first offset after settling
                                if (settleState == 1)
                                {
                                    if (getOffset() < positionOffset)
                                    {
                                        settleState = 2;
                                    }
                                    else
                                    {
                                        settleState = 0;
                                    }
                                }

                                if (settleState == 2)
                                {
                                    ColorUtils.blendARGB(getColorTo(), getColorMid(), positionOffset);
                                    tLeftColor = ColorUtils.blendARGB(getNormalColor(), getNormalColor(), positionOffset);
                                    // Toward page 2, right (page 1) fades from selected to normal
                                    // and middle (page 2) from normal to selected.
                                    tRightColor = ColorUtils.blendARGB(getSelectedColor(), getNormalColor(), positionOffset);
                                    tMidColor = ColorUtils.blendARGB(getNormalColor(), getSelectedColor(), positionOffset);

                                    tMidScale = 1.f + tLeft;
                                    tRightScale = 1.f - tLeft;
                                }
                                else if (settleState == 0)
                                {
                                    ColorUtils.blendARGB(getColorFrom(), getColorTo(), positionOffset);
                                    // Toward page 0 the pager reports position 0, so the blends
                                    // match case 0, measured from page 0.
                                    tLeftColor = ColorUtils.blendARGB(getSelectedColor(), getNormalColor(), positionOffset);
                                    tRightColor = ColorUtils.blendARGB(getNormalColor(), getSelectedColor(), positionOffset);
                                    tMidColor = ColorUtils.blendARGB(getNormalColor(), getNormalColor(), positionOffset);

                                    tRightScale = 1.f + tLeft;
                                    tLeftScale = 1.f - tLeft;
                                }

                                break;
                            }
                            case 2:
                            {
                                ColorUtils.blendARGB(getColorTo(), getColorMid(), positionOffset);
                                // Same blends as settleState 2, since the scroll then runs between
                                // page 1 and page 2.
                                tLeftColor = ColorUtils.blendARGB(getNormalColor(), getNormalColor(), positionOffset);
                                tRightColor = ColorUtils.blendARGB(getSelectedColor(), getNormalColor(), positionOffset);
                                tMidColor = ColorUtils.blendARGB(getNormalColor(), getSelectedColor(), positionOffset);

                                tMidScale = 1.f + tLeft;
                                tRightScale = 1.f - tLeft;
                                break;
                            }
                            default:
                                break;
                        }

                        // Each label is skipped when unset, so a two-tab setup can leave the third
                        // as null.
                        if (getTabLeft() != null)
                        {
                            getTabLeft().setTextColor(tLeftColor);
                            getTabLeft().setScaleX(tLeftScale);
                            getTabLeft().setScaleY(tLeftScale);
                        }

                        if (getTabMiddle() != null)
                        {
                            getTabMiddle().setTextColor(tMidColor);
                            getTabMiddle().setScaleX(tMidScale);
                            getTabMiddle().setScaleY(tMidScale);
                        }

                        if (getTabRight() != null)
                        {
                            getTabRight().setTextColor(tRightColor);
                            getTabRight().setScaleX(tRightScale);
                            getTabRight().setScaleY(tRightScale);
                        }

                        // Saved last so that the next callback compares with this offset.
                        setOffset(positionOffset);
                    }
                }
            }

            @Override
            public void onPageSelected(int position)
            {
                super.onPageSelected(position);

                // Bolding happens on selection, which can come before the scroll settles; colors
                // catch up while scrolling and on idle.
                if (getTabLeft() != null)   getTabLeft().setTypeface(position == 0 ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
                if (getTabRight() != null)  getTabRight().setTypeface(position == 1 ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
                if (getTabMiddle() != null) getTabMiddle().setTypeface(position == 2 ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
            }
        });
    }

    // Getters
    private int getColorFrom()
    {
        return colorFrom;
    }

    private int getColorTo()
    {
        return colorTo;
    }

    private int getColorMid()
    {
        return colorMid;
    }

    private float getOffset()
    {
        return offset;
    }

    private int getSelectedColor()
    {
        return selectedColor;
    }

    private View getIndicator()
    {
        return indicator;
    }

    private TextViewCustom getTabLeft()
    {
        return tabLeft;
    }

    private TextViewCustom getTabMiddle()
    {
        return tabMiddle;
    }

    private TextViewCustom getTabRight()
    {
        return tabRight;
    }

    private int getNormalColor()
    {
        return normalColor;
    }

    // Setters
    private void setOffset(float offset)
    {
        this.offset = offset;
    }

    private void applyPageStyles(final int position)
    {
        applyTabStyles(position);
    }

    /**
     * Returns 0 when there is no pager or the pager has no adapter.
     */
    public int getTabCount()
    {
        // Counts the adapter's pages.
        return pager != null && pager.getAdapter() != null ? pager.getAdapter().getItemCount() : 0;
    }

    public ViewPager2 getPager()
    {
        return pager;
    }

    /**
     * Should run before scrolling; until then all colors are 0, which in ARGB is fully
     * transparent.
     */
    public void setColors(int normalColor, int selectedColor, int colorFrom, int colorTo, int colorMid)
    {
        this.normalColor = normalColor;
        this.selectedColor = selectedColor;
        this.colorFrom = colorFrom;
        this.colorTo = colorTo;
        this.colorMid = colorMid;
    }

    public void selectPage(int position, boolean smoothScroll)
    {
        if (pager != null)
        {
            // Goes through the pager, so the scroll callbacks above update the tab views.
            pager.setCurrentItem(position, smoothScroll);
        }
    }

    /**
     * Sets the indicator weight to the whole position, then gives the page's label the selected
     * color and bold and the other labels the normal color, all at scale 1. Positions outside 0 to
     * 2 only move the indicator.
     */
    public final void applyTabStyles(int position)
    {
        if (getIndicator() != null)
        {
            LinearLayout.LayoutParams parameter = (LinearLayout.LayoutParams) getIndicator().getLayoutParams();

            parameter.weight = position;
            getIndicator().setLayoutParams(parameter);
        }

        switch (position)
        {
            case 0:
            {
                if (getTabLeft() != null)
                {
                    getTabLeft().setScaleX(1.f);
                    getTabLeft().setScaleY(1.f);
                    getTabLeft().setTextColor(selectedColor);
                    getTabLeft().setTypeface(Typeface.DEFAULT_BOLD);
                }

                if (getTabRight() != null)
                {
                    getTabRight().setScaleX(1.f);
                    getTabRight().setScaleY(1.f);
                    getTabRight().setTextColor(normalColor);
                    getTabRight().setTypeface(Typeface.DEFAULT);
                }

                if (getTabMiddle() != null)
                {
                    getTabMiddle().setScaleX(1.f);
                    getTabMiddle().setScaleY(1.f);
                    getTabMiddle().setTextColor(normalColor);
                    getTabMiddle().setTypeface(Typeface.DEFAULT);
                }
                break;
            }

            case 1:
            {
                if (getTabLeft() != null)
                {
                    getTabLeft().setScaleX(1.f);
                    getTabLeft().setScaleY(1.f);
                    getTabLeft().setTextColor(normalColor);
                    getTabLeft().setTypeface(Typeface.DEFAULT);
                }

                if (getTabRight() != null)
                {
                    getTabRight().setScaleX(1.f);
                    getTabRight().setScaleY(1.f);
                    getTabRight().setTextColor(selectedColor);
                    getTabRight().setTypeface(Typeface.DEFAULT_BOLD);
                }

                if (getTabMiddle() != null)
                {
                    getTabMiddle().setScaleX(1.f);
                    getTabMiddle().setScaleY(1.f);
                    getTabMiddle().setTextColor(normalColor);
                    getTabMiddle().setTypeface(Typeface.DEFAULT);
                }
                break;
            }

            case 2:
            {
                if (getTabLeft() != null)
                {
                    getTabLeft().setScaleX(1.f);
                    getTabLeft().setScaleY(1.f);
                    getTabLeft().setTextColor(normalColor);
                    getTabLeft().setTypeface(Typeface.DEFAULT);
                }

                if (getTabRight() != null)
                {
                    getTabRight().setScaleX(1.f);
                    getTabRight().setScaleY(1.f);
                    getTabRight().setTextColor(normalColor);
                    getTabRight().setTypeface(Typeface.DEFAULT);
                }

                if (getTabMiddle() != null)
                {
                    getTabMiddle().setScaleX(1.f);
                    getTabMiddle().setScaleY(1.f);
                    getTabMiddle().setTextColor(selectedColor);
                    getTabMiddle().setTypeface(Typeface.DEFAULT_BOLD);
                }
                break;
            }

            default:
                break;
        }
    }

    /**
     * Argument order is left, right, middle: the fourth view styles page 1 and the fifth styles
     * page 2.
     */
    public void setViews(View indicator, View divider, TextViewCustom tabLeft, TextViewCustom tabRight, TextViewCustom tabMiddle)
    {
        this.indicator = indicator;
        this.divider = divider;
        this.tabLeft = tabLeft;
        this.tabRight = tabRight;
        this.tabMiddle = tabMiddle;
    }

    /**
     * Added callbacks run alongside the internal one and do not replace it.
     */
    public void addPageChangeListener(ViewPager2.OnPageChangeCallback listener)
    {
        pager.registerOnPageChangeCallback(listener);
    }

    /**
     * Seeds the scroll state without animation; the pager is moved only when it is on another
     * item, and the styles are applied either way.
     */
    public void setCurrentPage(int position)
    {
        currentPage = position;

        if (position != pager.getCurrentItem()) pager.setCurrentItem(currentPage, false);
        applyTabStyles(currentPage);

        // Page 1 gives 2 and every other value gives 1 through the default case, e.g. page 2 gives
        // 1.
        switch (currentPage)
        {
            default:
            case 0:
                settleState = 1;
                break;

            case 1:
                settleState = 2;
                break;
        }

        // Page 2 gives 1 and all other pages give 0.
        switch (currentPage)
        {
            default:
            case 0:
                offset = 0;
                break;

            case 1:
                offset = 0;
                break;

            case 2:
                offset = 1;
                break;
        }
    }
}
