/*
 * Checks the top and bottom spacing rules from SpacingFactory, FullSpacing and NullSpacing by
 * calling matches on a LayoutState whose limits and offsets each test sets by hand; extra gaps are
 * set on the provider before a rule is taken.
 */
package jobs.shared;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import app.spacing.FullSpacing;
import app.spacing.NullSpacing;
import app.spacing.Rule;
import app.spacing.SpacingFactory;
import layout.LayoutState;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;

/** Part J: the spacing rules, read against a layout pass's state as a list lays out its rows. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class SpacingRulesTest {
    /**
     * Without an extra gap, offset 95 under limit 100 matches and 101 does not; an extra top gap
     * of 10 makes 95 fail and 89 pass, and a negative gap throws.
     */
    @Test
    public void factoryTopRuleKeepsTheExtraGapBelowTheTopLimit() {
        SpacingFactory spacing = new SpacingFactory();
        LayoutState state = new LayoutState();
        state.topLimit = 100;
        state.topOffset = 95;
        assertTrue(spacing.topRule().matches(state));
        state.topOffset = 101;
        assertFalse(spacing.topRule().matches(state));

        spacing.setExtraTop(10);
        state.topOffset = 95;
        assertFalse(spacing.topRule().matches(state));
        state.topOffset = 89;
        assertTrue(spacing.topRule().matches(state));
        assertThrows(IllegalArgumentException.class, () -> spacing.setExtraTop(-1));
    }

    @Test
    public void factoryBottomRuleWaitsForExtraBottomMatchingRows() {
        SpacingFactory spacing = new SpacingFactory();
        spacing.setExtraTop(10);
        spacing.setExtraBottom(2);
        LayoutState state = new LayoutState();
        state.bottomLimit = 100;
        state.bottomOffset = 110;
        // One rule object is kept: at offset 110 it never matches, at 111 it matches only after
        // the third onRowLaidOut, and it stops once the offset falls to 105.
        Rule rule = spacing.bottomRule();
        assertFalse(rule.matches(state));
        state.onRowLaidOut();
        state.bottomOffset = 111;
        assertFalse(rule.matches(state));
        state.onRowLaidOut();
        assertFalse(rule.matches(state));
        state.onRowLaidOut();
        assertTrue(rule.matches(state));
        state.bottomOffset = 105;
        assertFalse(rule.matches(state));
    }

    @Test
    public void fullSpacingBottomLatchesAndNullSpacingNeverMatches() {
        FullSpacing full = new FullSpacing();
        LayoutState state = new LayoutState();
        state.lastLimit = 100;
        state.lastOffset = 100;
        state.firstLimit = 50;
        state.firstOffset = 40;
        Rule bottom = full.bottomRule();
        assertTrue(bottom.matches(state));
        state.lastOffset = 20;
        assertTrue(bottom.matches(state));
        // The kept bottom rule still matches after lastOffset drops to 20 while a newly taken one
        // does not, so a match is held by the rule object.
        assertFalse(full.bottomRule().matches(state));
        assertTrue(full.topRule().matches(state));

        full.setExtraTop(20);
        assertFalse(full.topRule().matches(state));
        state.firstOffset = 29;
        assertTrue(full.topRule().matches(state));
        // With the extra top gap of 20 still set, a fresh bottom rule rejects 120 and accepts 121.
        state.lastOffset = 120;
        assertFalse(full.bottomRule().matches(state));
        state.lastOffset = 121;
        assertTrue(full.bottomRule().matches(state));

        NullSpacing none = new NullSpacing();
        assertFalse(none.topRule().matches(state));
        assertFalse(none.bottomRule().matches(state));
    }
}
