/*
 * Combines a slide and a fade into one visibility transition for views that appear or disappear.
 * Value capture is handed to both inner transitions, which write into the same TransitionValues.
 * Each appear or disappear call asks both for an animator and runs whatever they return in
 * parallel.
 */
package com.nordafen.transition;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.content.Context;
import android.transition.Fade;
import android.transition.Slide;
import android.transition.TransitionValues;
import android.transition.Visibility;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public class SlideAndFade extends Visibility {

    private Slide slide;
    private Fade fade;

    public SlideAndFade() {
        super();
        slide = new Slide();
        fade = new Fade();
    }

    /**
     * Both inner transitions are built from the same attribute set, so each reads whichever of
     * those attributes it understands.
     */
    public SlideAndFade(Context context, AttributeSet attrs) {
        super(context, attrs);
        slide = new Slide(context, attrs);
        fade = new Fade(context, attrs);
    }

    @Override
    public void captureEndValues(TransitionValues transitionValues) {
        slide.captureEndValues(transitionValues);
        fade.captureEndValues(transitionValues);
    }

    @Override
    public void captureStartValues(TransitionValues transitionValues) {
        slide.captureStartValues(transitionValues);
        fade.captureStartValues(transitionValues);
    }

    @Override
    public Animator onAppear(ViewGroup sceneRoot, View view, TransitionValues startValues, TransitionValues endValues) {
        // If both inner transitions return null, an empty AnimatorSet is returned rather than
        // null, so an animator is still handed back.
        AnimatorSet set = new AnimatorSet();
        List<Animator> animators = new ArrayList<>();
        Animator slide = this.slide.onAppear(sceneRoot, view, startValues, endValues);
        if (slide != null) {
            animators.add(slide);
        }
        Animator fade = this.fade.onAppear(sceneRoot, view, startValues, endValues);
        if (fade != null) {
            animators.add(fade);
        }
        set.playTogether(animators);
        return set;
    }

    @Override
    public Animator onDisappear(ViewGroup sceneRoot, View view, TransitionValues startValues, TransitionValues endValues) {
        AnimatorSet set = new AnimatorSet();
        List<Animator> animators = new ArrayList<>();
        // Fade is asked before slide here, the reverse of onAppear; playTogether starts both at
        // once, so the order only changes their position inside the set.
        Animator fade = this.fade.onDisappear(sceneRoot, view, startValues, endValues);
        if (fade != null) {
            animators.add(fade);
        }
        Animator slide = this.slide.onDisappear(sceneRoot, view, startValues, endValues);
        if (slide != null) {
            animators.add(slide);
        }
        set.playTogether(animators);
        return set;
    }
}
