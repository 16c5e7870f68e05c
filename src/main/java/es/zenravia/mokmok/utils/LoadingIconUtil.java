/*
 * Shows and hides a spinning loading indicator. The start methods make the view visible and run
 * the rotate animation on it, and the stop methods clear the animation and hide the view. The
 * Activity overloads find the view by the loading id and swap its visibility with the imgLogo view
 * when the layout has one, so start and stop calls should come in pairs.
 */
package es.zenravia.mokmok.utils;

import android.app.Activity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import es.zenravia.mokmok.R;

public class LoadingIconUtil {
    public static void startLoading(Activity activity) {
        Animation rotation = AnimationUtils.loadAnimation(activity, R.anim.rotate);
        // The layout must contain the loading view; if it is missing, the lookup returns null and
        // the next line throws.
        View view = activity.findViewById(R.id.loading);
        // Starts the rotation only if no animation is attached, so a repeated start call does not
        // restart the spin from the beginning.
        if(view.getAnimation() == null) {
            view.startAnimation(rotation);
        }
        view.setVisibility(View.VISIBLE);
        View imgLogo = activity.findViewById(R.id.imgLogo);
        if(imgLogo != null) {
            imgLogo.setVisibility(View.GONE);
        }
    }

    public static void startLoading(View view) {
        Animation rotation = AnimationUtils.loadAnimation(view.getContext(), R.anim.rotate);
        if(view.getAnimation() == null) {
            view.startAnimation(rotation);
        }
        view.setVisibility(View.VISIBLE);
    }

    public static void stopLoading(Activity activity) {
        View view = activity.findViewById(R.id.loading);
        view.clearAnimation();
        view.setVisibility(View.GONE);
        View imgLogo = activity.findViewById(R.id.imgLogo);
        if(imgLogo != null) {
            imgLogo.setVisibility(View.VISIBLE);
        }
    }

    public static void stopLoading(View view) {
        view.clearAnimation();
        view.setVisibility(View.GONE);
    }

    /**
     * Unlike stopLoading, INVISIBLE keeps the view's layout space, and imgLogo is not shown again.
     */
    public static void stopLoadingInvisible(Activity activity) {
        View view = activity.findViewById(R.id.loading);
        view.clearAnimation();
        view.setVisibility(View.INVISIBLE);
    }
}
