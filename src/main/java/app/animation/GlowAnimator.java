package app.animation;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.view.View;
import android.view.animation.LinearInterpolator;

/**
 * Sweeps the glow image across the card, left to right, one pass per duration, repeating until
 * stopped. The running animation is kept as the glow view's tag so a later call can stop it.
 */
public class GlowAnimator {

    public void animate(View glowView, View cardView, long duration, boolean stop) {
        Object running = glowView.getTag();
        if (running instanceof ValueAnimator) {
            ((ValueAnimator) running).cancel();
        }
        if (stop) {
            glowView.setTranslationX(0f);
            glowView.setTag(null);
            return;
        }
        float width = cardView.getWidth();
        ObjectAnimator sweep = ObjectAnimator.ofFloat(glowView, View.TRANSLATION_X, -width, width);
        sweep.setDuration(duration);
        sweep.setInterpolator(new LinearInterpolator());
        sweep.setRepeatCount(ValueAnimator.INFINITE);
        glowView.setTag(sweep);
        sweep.start();
    }
}
