/*
 * Holds four slide animations built once in the private constructor and shared through a lazily
 * created singleton; each moves a view horizontally by fractions of its parent's width over 300
 * ms. For the next tab the incoming view starts one parent width to the right and the outgoing one
 * ends one width to the left, and the previous-tab pair runs the other way.
 */
package com.dorrilia.mwg.util;

import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

/**
 * Slide animations for switching tabs: the next tab comes in from the right while the current
 * one leaves to the left; the previous tab is the mirror.
 */
public final class AnimationProvider {

    private static final long DURATION = 300;

    private Animation nextInAnimation;
    private Animation nextOutAnimation;
    private Animation previousInAnimation;
    private Animation previousOutAnimation;

    private AnimationProvider() {
        nextInAnimation = slide(1.0f, 0.0f);
        nextOutAnimation = slide(0.0f, -1.0f);
        previousInAnimation = slide(-1.0f, 0.0f);
        previousOutAnimation = slide(0.0f, 1.0f);
    }

    /**
     * The holder class is loaded, and the single instance built, only on the first getInstance
     * call.
     */
    private static final class InstanceHolder {
        private static final AnimationProvider INSTANCE = new AnimationProvider();
    }

    public static AnimationProvider getInstance() {
        return InstanceHolder.INSTANCE;
    }

    /**
     * With RELATIVE_TO_PARENT, 1.0f means one full parent width, so slide(1.0f, 0.0f) starts fully
     * past the right edge and ends in place; the Y offset stays 0 throughout.
     */
    private static Animation slide(float fromX, float toX) {
        Animation animation = new TranslateAnimation(
                Animation.RELATIVE_TO_PARENT, fromX, Animation.RELATIVE_TO_PARENT, toX,
                Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f);
        animation.setDuration(DURATION);
        return animation;
    }

    public Animation getNextInAnimation() {
        return nextInAnimation;
    }

    public Animation getNextOutAnimation() {
        return nextOutAnimation;
    }

    public Animation getPreviousInAnimation() {
        return previousInAnimation;
    }

    public Animation getPreviousOutAnimation() {
        return previousOutAnimation;
    }
}
