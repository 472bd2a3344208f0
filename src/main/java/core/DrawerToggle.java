/*
 * Keeps a slide position between 0 and 1 in a wrapped drawer icon and redraws the icon shifted by
 * that share of a third of its width. The drawer layout calls the listener methods: slide events
 * move the position, while the opened and closed events pin it to the ends and switch the home
 * button's description between the open and close strings. The description goes to the activity if
 * it implements Delegate. Otherwise it goes to the action bar directly from API 18, and below that
 * through setters looked up by reflection once and cached in compat.
 */
package core;

import android.app.ActionBar;
import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.InsetDrawable;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.telteno.ms.R;

import java.lang.reflect.Method;

/**
 * Ties the navigation drawer of an activity to the home button of its action bar: the drawer icon
 * slides as the drawer opens and closes, and the button's content description says what a tap
 * will do. The activity sets the icon up once (from its fields) and routes taps on the home button
 * to the drawer itself.
 */
public class DrawerToggle implements DrawerLayout.DrawerListener {

    /**
     * Sets the up indicator and its description for an activity whose action bar the toggle cannot
     * reach itself.
     */
    public interface Delegate {
        void setActionBarUpIndicator(Drawable upDrawable, int contentDescriptionRes);

        void setActionBarDescription(int contentDescriptionRes);
    }

    /** Share of the icon width the icon moves by when the drawer opens. */
    private static final float SLIDE_OFFSET = 1f / 3;

    public final Activity activity;
    public final DrawerLayout drawerLayout;
    /** The activity, when it sets the indicator itself; null otherwise. */
    public final Delegate indicatorDelegate;
    /** The drawer icon as home indicator; its position follows the drawer. */
    public final SlideDrawable arrowDrawable;
    /** Content description of the home button while the drawer is open. */
    public final int openIndicatorRes;
    /** Content description of the home button while the drawer is closed. */
    public final int closeIndicatorRes;
    /** Whether the home button shows the drawer icon and toggles the drawer. */
    public boolean drawerIndicatorEnabled = true;
    /** Reflection on the action bar below API 18, made on first use. */
    public IndicatorCompat compat;

    public DrawerToggle(Activity activity, DrawerLayout drawerLayout) {
        this.activity = activity;
        this.drawerLayout = drawerLayout;
        // Decided once at construction: an activity that implements Delegate receives every
        // description change, and the action bar is then never touched here.
        this.indicatorDelegate = activity instanceof Delegate ? (Delegate) activity : null;
        this.arrowDrawable = new SlideDrawable(ContextCompat.getDrawable(activity, R.drawable.ic_drawer));
        this.openIndicatorRes = R.string.navigation_drawer_open;
        this.closeIndicatorRes = R.string.navigation_drawer_close;
    }

    @Override
    public void onDrawerSlide(View drawerView, float slideOffset) {
        // The icon follows the first half of a closing drawer and the second half of an opening
        // one, so it does not jump when the direction changes mid-way.
        float position = arrowDrawable.position;
        if (slideOffset > 0.5f) {
            // Worked example from closed, with position 0: an offset of 0.3 gives min(0, 0.6), so
            // the icon stays. An offset of 0.8 gives max(0, 0.6) = 0.6. Going back to 0.4 gives
            // min(0.6, 0.8), so the icon stays at 0.6 until the offset falls below 0.3.
            position = Math.max(position, Math.max(0f, slideOffset - 0.5f) * 2);
        } else {
            position = Math.min(position, slideOffset * 2);
        }
        arrowDrawable.setPosition(position);
    }

    @Override
    public void onDrawerOpened(View drawerView) {
        arrowDrawable.setPosition(1f);
        // The icon position is set even when the indicator is disabled; only the description
        // depends on the flag.
        if (drawerIndicatorEnabled) {
            setActionBarDescription(openIndicatorRes);
        }
    }

    @Override
    public void onDrawerClosed(View drawerView) {
        arrowDrawable.setPosition(0f);
        if (drawerIndicatorEnabled) {
            setActionBarDescription(closeIndicatorRes);
        }
    }

    @Override
    public void onDrawerStateChanged(int newState) {
        // Only the slide offset and the open and closed ends change the icon.
    }

    private void setActionBarDescription(int contentDescriptionRes) {
        if (indicatorDelegate != null) {
            indicatorDelegate.setActionBarDescription(contentDescriptionRes);
            return;
        }
        final ActionBar actionBar = activity.getActionBar();
        // From API 18 the public setter exists, so reflection is never set up. A missing action
        // bar just skips the update.
        if (Build.VERSION.SDK_INT >= 18) {
            if (actionBar != null) {
                actionBar.setHomeActionContentDescription(contentDescriptionRes);
            }
            return;
        }
        // Built on the first description change below API 18 and then reused, so the reflection
        // lookups run once per toggle.
        if (compat == null) {
            compat = new IndicatorCompat(activity);
        }
        // If the lookup failed, contentDescriptionMethod is null and the description stays
        // unchanged, even when an up indicator view was found.
        if (compat.contentDescriptionMethod != null && actionBar != null) {
            try {
                compat.contentDescriptionMethod.invoke(actionBar, contentDescriptionRes);
                // Older action bars read the description only when the title is set again.
                actionBar.setSubtitle(actionBar.getSubtitle());
            } catch (Exception e) {
                // The hidden method is missing on this device; the description stays as it is.
            }
        }
    }

    /**
     * The drawer icon, drawn shifted towards the drawer by a share of its width that grows with
     * {@link #position}, from 0 (closed) to 1 (open). Mirrored for right-to-left layouts.
     */
    public static class SlideDrawable extends InsetDrawable {
        /**
         * onDrawerSlide reads this to limit the next move. setPosition does not clamp the value.
         */
        public float position;

        private final Rect bounds = new Rect();

        public SlideDrawable(Drawable wrapped) {
            super(wrapped, 0);
        }

        public void setPosition(float position) {
            this.position = position;
            invalidateSelf();
        }

        @Override
        public void draw(Canvas canvas) {
            copyBounds(bounds);
            canvas.save();
            final boolean rightToLeft = Build.VERSION.SDK_INT >= 23
                    && getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
            final int direction = rightToLeft ? 1 : -1;
            final int width = bounds.width();
            // For a 48 px wide icon that is fully open, left-to-right shifts it by -1 * 1/3 * 48 *
            // 1 = -16 px, and right-to-left shifts it by +16 px.
            canvas.translate(direction * SLIDE_OFFSET * width * position, 0);
            // Scaling by -1 alone would draw the image to the left of x = 0. Moving it right by
            // its width first brings the mirrored image back into place.
            if (rightToLeft) {
                canvas.translate(width, 0);
                canvas.scale(-1, 1);
            }
            super.draw(canvas);
            // Restore undoes the shift and the mirroring, so later drawing on the same canvas is
            // unaffected.
            canvas.restore();
        }
    }

    /**
     * Access to the action bar's home indicator on platforms below API 18, where the setters are
     * hidden: the setters found by reflection, or else the image view of the up indicator.
     */
    public static class IndicatorCompat {
        public Method homeAsUpIndicatorMethod;
        public Method contentDescriptionMethod;
        public ImageView upIndicatorView;

        public IndicatorCompat(Activity activity) {
            try {
                // Both setters must be found. If either lookup fails, both fields end up null and
                // the view search below runs instead.
                homeAsUpIndicatorMethod = ActionBar.class.getDeclaredMethod("setHomeAsUpIndicator", Drawable.class);
                contentDescriptionMethod = ActionBar.class.getDeclaredMethod("setHomeActionContentDescription", Integer.TYPE);
                return;
            } catch (NoSuchMethodException e) {
                homeAsUpIndicatorMethod = null;
                contentDescriptionMethod = null;
            }
            // Without the setters, the up indicator is the image beside the home icon.
            final View home = activity.findViewById(android.R.id.home);
            if (home == null || !(home.getParent() instanceof ViewGroup)) {
                return;
            }
            final ViewGroup parent = (ViewGroup) home.getParent();
            // The search relies on the home view having exactly one sibling; any other layout
            // leaves upIndicatorView null.
            if (parent.getChildCount() != 2) {
                return;
            }
            final View first = parent.getChildAt(0);
            // Whichever of the two children is not the home view is taken as the up indicator, and
            // only if it is an ImageView.
            final View up = first.getId() == android.R.id.home ? parent.getChildAt(1) : first;
            if (up instanceof ImageView) {
                upIndicatorView = (ImageView) up;
            }
        }
    }
}
