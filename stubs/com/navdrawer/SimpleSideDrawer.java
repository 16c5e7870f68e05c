// Stand-in for the SimpleSideDrawer library (not rebuilt here), a small working replacement: a side
// menu for an activity. It wraps the window's content in a FrameLayout holding a left and a right
// "behind" view (the menus, hidden) under the content; opening a side shows its menu and slides the
// content aside, closing hides it again. Only one side is open at a time.
package com.navdrawer;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SimpleSideDrawer extends FrameLayout {

    /** Part of the content (dp) left in view at the side while a menu is open. */
    private static final int CONTENT_PEEK_DP = 60;

    private final Activity activity;
    private final FrameLayout leftBehind;
    private final FrameLayout rightBehind;
    private final View content;
    private View leftBehindView;
    private View rightBehindView;

    /**
     * Installs the drawer in the activity's window, around the view that holds the content (so a later
     * setContentView still fills the content). Call after requestWindowFeature.
     */
    public SimpleSideDrawer(Activity activity) {
        super(activity);
        this.activity = activity;
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        View root = decor.getChildAt(0);
        for (int i = 0; i < decor.getChildCount(); i++) {
            if (decor.getChildAt(i).findViewById(android.R.id.content) != null) {
                root = decor.getChildAt(i);
                break;
            }
        }
        content = root;
        decor.removeView(content);

        leftBehind = new FrameLayout(activity);
        rightBehind = new FrameLayout(activity);
        leftBehind.setVisibility(View.GONE);
        rightBehind.setVisibility(View.GONE);
        addView(leftBehind, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        addView(rightBehind, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        addView(content, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        decor.addView(this, 0, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /** Inflates layout as the left menu (replacing an earlier one) and returns it. */
    public View setLeftBehindContentView(int layout) {
        leftBehind.removeAllViews();
        leftBehindView = LayoutInflater.from(activity).inflate(layout, leftBehind, false);
        leftBehind.addView(leftBehindView);
        return leftBehindView;
    }

    /** Inflates layout as the right menu (replacing an earlier one) and returns it. */
    public View setRightBehindContentView(int layout) {
        rightBehind.removeAllViews();
        rightBehindView = LayoutInflater.from(activity).inflate(layout, rightBehind, false);
        rightBehind.addView(rightBehindView);
        return rightBehindView;
    }

    public View getLeftBehindView() {
        return leftBehindView;
    }

    public View getRightBehindView() {
        return rightBehindView;
    }

    /** True when neither menu is open. */
    public boolean isClosed() {
        return leftBehind.getVisibility() != View.VISIBLE && rightBehind.getVisibility() != View.VISIBLE;
    }

    public void openLeftSide() {
        rightBehind.setVisibility(View.GONE);
        leftBehind.setVisibility(View.VISIBLE);
        content.setTranslationX(slideDistance());
    }

    public void closeLeftSide() {
        if (leftBehind.getVisibility() == View.VISIBLE) {
            leftBehind.setVisibility(View.GONE);
            content.setTranslationX(0);
        }
    }

    public void openRightSide() {
        leftBehind.setVisibility(View.GONE);
        rightBehind.setVisibility(View.VISIBLE);
        content.setTranslationX(-slideDistance());
    }

    public void closeRightSide() {
        if (rightBehind.getVisibility() == View.VISIBLE) {
            rightBehind.setVisibility(View.GONE);
            content.setTranslationX(0);
        }
    }

    /** How far the content slides: the drawer's width less the part left in view. */
    private float slideDistance() {
        float peek = CONTENT_PEEK_DP * getResources().getDisplayMetrics().density;
        return Math.max(0, getWidth() - peek);
    }
}
