/*
 * Keeps a list of state-set and animator pairs along with the animator that is currently running.
 * Each added animator gets the same shared end listener, which clears currentAnimator when that
 * animator finishes.
 */
package unnamed;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;

import java.util.ArrayList;

public final class AnimatorTracker {

    public final ArrayList<AnimatorEntry> entries = new ArrayList<>();
    public AnimatorEntry currentEntry = null;
    public ValueAnimator currentAnimator = null;

    public void addEntry(int[] states, ValueAnimator animator) {
        final AnimatorEntry entry = new AnimatorEntry(states, animator);
        // Every registered animator shares this one listener, so it must compare against
        // currentAnimator instead of holding per-entry state.
        animator.addListener(endListener);
        entries.add(entry);
    }

    public final Animator.AnimatorListener endListener = new AnimatorListenerAdapter() {
        @Override
        public void onAnimationEnd(Animator animator) {
            // The identity check means that when a replaced, older animator ends, it does not
            // clear a newer current one.
            if (currentAnimator == animator) {
                currentAnimator = null;
            }
        }
    };

    /**
     * Holds a state set together with its animator.
     */
    public static class AnimatorEntry {
        public final int[] values;
        public final ValueAnimator animator;

        public AnimatorEntry(int[] values, ValueAnimator animator) {
            this.values = values;
            this.animator = animator;
        }
    }
}
