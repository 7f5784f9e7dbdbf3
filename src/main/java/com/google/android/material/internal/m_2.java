/*
 * Builds a StaticLayout from text, a paint and a width: setters store options in fields and return
 * the same instance, so a caller chains c(), any setters, then a(). On API 23 and up a() applies
 * the options through StaticLayout.Builder. Below that it calls a hidden 13-argument StaticLayout
 * constructor that b() finds by reflection and caches in static fields shared by every instance.
 * Failures on the reflective path are wrapped in a_2.
 */
package com.google.android.material.internal;

import android.os.Build;
import android.text.Layout.Alignment;
import android.text.StaticLayout;
import android.text.TextDirectionHeuristic;
import android.text.TextDirectionHeuristics;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.TextUtils.TruncateAt;

import androidx.core.util.Preconditions;

import java.lang.reflect.Constructor;

final class m_2 {
    private Alignment f;
    private boolean k;
    private float i;
    private CharSequence a;
    private final TextPaint b;
    private final int c;
    private boolean l;
    /**
     * Start and end of the character range to lay out; e starts as the full text length and a()
     * clamps it to the text actually laid out.
     */
    private int d;
    private int e;
    /**
     * Maximum line count, unlimited by default; a value of exactly 1 also makes a() ellipsize the
     * text to the width before layout.
     */
    private int g;
    private float h;
    private int j;
    private TruncateAt m;
    /**
     * Static cache for the reflective path: o turns true only after p has been found and made
     * accessible, and q holds the direction heuristic passed to it.
     */
    private static boolean o;
    private static Object q;
    private static Constructor p;
    /**
     * Default hyphenation frequency, fixed once per process in the static block.
     */
    static final int n;

    /**
     * Defaults: the whole text, normal alignment, no line limit, no extra spacing, a 1.0 spacing
     * multiplier, font padding included, LTR and no ellipsize mode.
     */
    private m_2(CharSequence charSequence, TextPaint textPaint, int width) {
        a = charSequence;
        b = textPaint;
        c = width;
        d = 0;
        e = charSequence.length();
        f = Alignment.ALIGN_NORMAL;
        g = Integer.MAX_VALUE;
        h = 0.0f;
        i = 1.0f;
        j = n;
        k = true;
        m = null;
    }

    public static m_2 c(CharSequence charSequence, TextPaint textPaint, int width) {
        return new m_2(charSequence, textPaint, width);
    }

    public StaticLayout a() throws a_2 {
        CharSequence charSequence;
        // A null text is laid out as an empty string.
        if (a == null) {
            a = "";
        }
        // A negative width is clamped to 0 before it is used for both ellipsizing and layout.
        int maxWidth = Math.max(0, c);
        charSequence = a;
        // For single-line layouts the text is shortened with TextUtils.ellipsize, so it may come
        // back shorter than a.
        if (g == 1) {
            charSequence = TextUtils.ellipsize(a, b, maxWidth, m);
        }

        // Keeps the end index inside the possibly shortened text; for example, a 50-character text
        // ellipsized to 20 characters moves e from 50 to 20.
        e = Math.min(charSequence.length(), e);
        if (Build.VERSION.SDK_INT >= 23) {
            StaticLayout.Builder staticLayoutBuilder = null;
            // A single-line RTL layout is aligned to the opposite edge; this overwrites f itself,
            // so later a() calls keep ALIGN_OPPOSITE.
            if (l && g == 1) {
                f = Alignment.ALIGN_OPPOSITE;
            }
            staticLayoutBuilder = StaticLayout.Builder.obtain(charSequence, d, e, b, maxWidth);
            staticLayoutBuilder.setAlignment(f);
            staticLayoutBuilder.setIncludePad(k);
            boolean isRtl = l;
            staticLayoutBuilder.setTextDirection(isRtl ? TextDirectionHeuristics.RTL : TextDirectionHeuristics.LTR);
            if (m != null) {
                staticLayoutBuilder.setEllipsize(m);
            }
            staticLayoutBuilder.setMaxLines(g);
            float lineSpacingAdd = h;
            // Line spacing is set only when it differs from the defaults of 0 added and 1.0
            // multiplier.
            if ((lineSpacingAdd != 0f) || (i != 1.0f)) {
                staticLayoutBuilder.setLineSpacing(lineSpacingAdd, i);
            }
            // Hyphenation applies only when more than one line is allowed.
            if (g > 1) {
                staticLayoutBuilder.setHyphenationFrequency(j);
            }
            return staticLayoutBuilder.build();
        }
        // b() must run before the call below, because it fills p and q.
        b();
        try {
            // The arguments follow the parameter order in b(); on this path spacing is fixed at
            // 1.0 and 0.0 and no ellipsize mode is passed, so h, i and m have no effect here.
            return (StaticLayout) Preconditions.checkNotNull(p).newInstance(new Object[]{charSequence, d, e, b, Integer.valueOf(maxWidth), f, Preconditions.checkNotNull(q), 1.0f, 0.0f, k, null, Integer.valueOf(maxWidth), g});
        }
        catch (Exception exception) {
            throw new m_2.a_2(exception);
        }
    }

    public m_2 d(Alignment alignment) {
        f = alignment;
        return this;
    }

    public m_2 e(TruncateAt truncateAt) {
        m = truncateAt;
        return this;
    }

    public m_2 f(int hyphenationFrequency) {
        j = hyphenationFrequency;
        return this;
    }

    public m_2 g(boolean includePad) {
        k = includePad;
        return this;
    }

    public m_2 h(boolean rtl) {
        l = rtl;
        return this;
    }

    public m_2 i(float spacingAdd, float spacingMult) {
        h = spacingAdd;
        i = spacingMult;
        return this;
    }

    public m_2 j(int maxLines) {
        g = maxLines;
        return this;
    }

    /**
     * Looks up the constructor once per process; o makes later calls return at once.
     */
    private void b() throws a_2 {
        if (o) {
            return;
        }
        try {
            if (l && Build.VERSION.SDK_INT >= 23) {
                q = TextDirectionHeuristics.RTL;
            } else {
                q = TextDirectionHeuristics.LTR;
            }
            Class cls = StaticLayout.class;
            // These 13 types must line up, one for one, with the argument array that a() passes to
            // newInstance.
            Class[] declaredParams = new Class[]{CharSequence.class, Integer.TYPE, Integer.TYPE, TextPaint.class, Integer.TYPE, Alignment.class, TextDirectionHeuristic.class, Float.TYPE, Float.TYPE, Boolean.TYPE, TruncateAt.class, Integer.TYPE, Integer.TYPE};
            p = cls.getDeclaredConstructor(declaredParams);
            p.setAccessible(true);
            // Set last, so a lookup that throws is tried again on the next call.
            o = true;
        }
        catch (Exception exception) {
            throw new m_2.a_2(exception);
        }
    }

    static {
        // 1 is the normal hyphenation frequency, available from API 23
        int frequency;
        if (Build.VERSION.SDK_INT >= 23) {
            frequency = 1;
        } else {
            frequency = 0;
        }
        n = frequency;
    }

    /**
     * Checked exception for layout setup failures; its message appends the cause's message to a
     * fixed prefix.
     */
    static class a_2 extends Exception {
        a_2(Throwable throwable) {
            super("Error thrown initializing StaticLayout " + throwable.getMessage(), throwable);
        }
    }
}
