/*
 * Helpers for text links and fades. HTML is parsed into spans, and its URL links are swapped for
 * click handlers that open the URL as a view intent. Single views fade through
 * ViewPropertyAnimator. animateChildren fades a group's descendants, except one ignored view,
 * together with the group's background color. It does this by animating a holder object's alpha
 * property, which pushes each value out to the collected views and drawables.
 */
package com.nordafen.view;

import android.animation.Animator;
import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.support.annotation.Keep;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nordafen.util.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * View/UI related utils
 */
public class ViewUtils {
    private static final Logger.LogTag logger = new Logger.LogTag("ViewUtils");

    public static void replaceUrlSpan(final Context context, SpannableStringBuilder editable, final URLSpan span) {
        // The new span takes the old one's range and flags, so it covers exactly the same text
        // before the old span is removed.
        int start = editable.getSpanStart(span);
        int end = editable.getSpanEnd(span);
        int flags = editable.getSpanFlags(span);

        editable.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(span.getURL()));
                context.startActivity(intent);
            }
        }, start, end, flags);

        editable.removeSpan(span);
    }

    public static void setHtmlWithLinks(Context context, TextView textView, String html) {
        SpannableStringBuilder editable;
        // Android N and later take an explicit mode; FROM_HTML_MODE_LEGACY matches the older
        // single-argument parsing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            editable = new SpannableStringBuilder(Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY));
        } else {
            editable = new SpannableStringBuilder(Html.fromHtml(html));
        }
        URLSpan[] links = editable.getSpans(0, editable.length(), URLSpan.class);
        for (URLSpan link : links) {
            replaceUrlSpan(context, editable, link);
        }
        textView.setText(editable);
        textView.setMovementMethod(LinkMovementMethod.getInstance());
    }

    public static void animateAlpha(final View view, final boolean visible, final boolean toggleWithGone) {
        // setListener replaces any listener left on the view's shared animator by an earlier call.
        view.animate().alpha(visible ? 1f : 0f).setListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                if (visible) {
                    view.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (!visible) {
                    // After fading out, the view becomes GONE only if toggleWithGone is set;
                    // otherwise it stays VISIBLE at alpha 0 and keeps its space.
                    view.setVisibility(toggleWithGone ? View.GONE : View.VISIBLE);
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
    }

    public static void animateChildren(final ViewGroup group, final boolean show, final View ignored) {
        final ShowChildrenAnimation animation = new ShowChildrenAnimation(show, group);
        collectChildren(group, show, ignored, animation);
        // ObjectAnimator finds getAlpha and setAlpha on the holder by reflection under the
        // property name "alpha", and it starts from getAlpha, the background's alpha.
        ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(animation, "alpha", show ? 1f : 0f);
        objectAnimator.setAutoCancel(true );
        objectAnimator.start();
        objectAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {
            }

            @Override
            public void onAnimationEnd(Animator animator) {
                // The final alpha is applied in a posted runnable, after the animator's own last
                // frame. The group's tag, which holds the animation while it runs, is cleared
                // there.
                group.post(new Runnable() {
                    @Override
                    public void run() {
                        animation.setAlpha(show ? 1f : 0f);
                        group.setTag(null);
                    }
                });
            }

            @Override
            public void onAnimationCancel(Animator animator) {

            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        });
        group.setTag(animation);
    }

    /**
     * Keep stops code shrinking from removing or renaming the accessors that the animator reaches
     * only by reflection.
     */
    @Keep
    private static class ShowChildrenAnimation {
        final View root;
        final boolean show;
        final ArgbEvaluator argbEvaluator = new ArgbEvaluator();
        List<View> views = new ArrayList<>();
        List<Drawable> drawables = new ArrayList<>();
        int rootBackgroundFrom;
        int rootBackgroundTo;
        float alpha;

        public ShowChildrenAnimation(boolean show, View root) {
            this.root = root;
            this.show = show;
            Drawable background = root.getBackground();
            // Any background other than a plain color is treated as white.
            rootBackgroundFrom = (background instanceof ColorDrawable) ? ((ColorDrawable)background).getColor() : Color.WHITE;
            // The target keeps the start color's RGB, with full alpha when showing and zero alpha
            // when hiding.
            rootBackgroundTo = Color.argb(this.show ? 255 : 0,
                    Color.red(rootBackgroundFrom), Color.green(rootBackgroundFrom), Color.blue(rootBackgroundFrom)
            );
            alpha = Color.alpha(rootBackgroundFrom) / 255f;
        }

        public float getAlpha() {
            return alpha;
        }

        public void setAlpha(float alpha) {
            this.alpha = alpha;
            for (View view : views) {
                view.setAlpha(alpha);
            }

            for (Drawable drawable : drawables) {
                drawable.setAlpha(Math.round(255f * alpha));
            }
            // The fraction runs from the start color to the target color. When hiding, alpha falls
            // from 1 to 0, so 1 - alpha rises from 0 to 1; when showing, alpha itself rises.
            root.setBackgroundColor((Integer) argbEvaluator.evaluate(show ? alpha : 1 - alpha, rootBackgroundFrom, rootBackgroundTo));
        }
    }

    private static void collectChildren(final ViewGroup group, boolean show, View ignored, ShowChildrenAnimation animation) {
        for (int i = 0; i < group.getChildCount(); i++) {
            final View child = group.getChildAt(i);
            if (child != ignored) {
                // hasAncestor is called with the child as the ancestor, so this asks whether the
                // ignored view lies inside the child; such groups are opened up rather than faded
                // whole.
                if (child instanceof ViewGroup && hasAncestor((ViewParent) child, ignored)) {
                    if (child instanceof FrameLayout) {
                        Drawable foreground = ((FrameLayout) child).getForeground();
                        if (foreground != null) {
                            // mutate gives the foreground its own state, so changing its alpha
                            // does not touch other drawables that share it.
                            animation.drawables.add(foreground.mutate());
                        }
                    } else if (child instanceof LinearLayout) {
                        LinearLayout linearLayout = (LinearLayout) child;
                        Drawable divider = linearLayout.getDividerDrawable();
                        if (divider != null) {
                            // The divider is replaced by a fresh copy set straight to its final
                            // visibility, not animated; before Lollipop a transparent SRC color
                            // filter hides it.
                            divider = divider.getConstantState().newDrawable();
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                divider.setAlpha(show ? 255 : 0);
                            } else if (show) {
                                divider.setColorFilter(null);
                            } else {
                                divider.setColorFilter(Color.TRANSPARENT, PorterDuff.Mode.SRC);
                            }
                            linearLayout.setDividerDrawable(divider);
                        }
                    }
                    collectChildren((ViewGroup) child, show, ignored, animation);
                } else {
                    // Leaves, and groups that do not contain the ignored view, are faded as a
                    // whole.
                    animation.views.add(child);
                }
            }
        }
    }

    public static boolean hasAncestor(ViewParent ancestor, View view) {
        // The walk starts at the view's parent, so a view is not its own ancestor.
        ViewParent current = view.getParent();
        while (current != null) {
            if (current == ancestor) {
                return true;
            }
            current = current.getParent();
        }
        return false;
    }
}
