/*
 * Holds an anti-aliased TextPaint, applies a text appearance (d_2) to it and caches the width of
 * measured text. A dirty flag d marks the cached width stale. It starts true, is set by the f_2
 * listener's callbacks and by h(), and is cleared when f() measures. Changes are reported to a b_2
 * callback held through a WeakReference, so this object does not keep the callback alive.
 */
package com.google.android.material.internal;

import android.content.Context;
import android.graphics.Typeface;
import android.text.TextPaint;

import java.lang.ref.WeakReference;

import P0.d_2;
import P0.f_2;

public class n_2 {
    private WeakReference e;
    private boolean d;
    private float c;
    private final TextPaint a;
    private final f_2 b;
    private d_2 f;

    public n_2(b_2 textStateCallback) {
        // 1 = Paint.ANTI_ALIAS_FLAG
        a = new TextPaint(1);
        // The first listener method marks the width dirty and notifies whatever its reason code;
        // the second does so only for non-synchronous deliveries.
        b = new f_2() {
            @Override
            public void a(int reason) {
                n_2.this.d = true;
                b_2 callback = (b_2) n_2.this.e.get();
                if (callback != null) {
                    callback.a();
                }
            }

            @Override
            public void b(Typeface typeface, boolean synchronous) {
                if (synchronous) {
                    return;
                }
                n_2.this.d = true;
                b_2 callback = (b_2) n_2.this.e.get();
                if (callback != null) {
                    callback.a();
                }
            }
        };
        d = true;
        e = new WeakReference(null);
        g(textStateCallback);
    }

    private float c(CharSequence charSequence) {
        if (charSequence == null) {
            return 0.0f;
        } else {
            return a.measureText(charSequence, 0, charSequence.length());
        }
    }

    public d_2 d() {
        return f;
    }

    public TextPaint e() {
        return a;
    }

    /**
     * While the flag is clear, the cached width is returned and str is ignored, so a different
     * string measures correctly only after i(true) or an appearance change.
     */
    public float f(String str) {
        if (!d) {
            return c;
        }
        c = c(str);
        d = false;
        return c;
    }

    public void g(b_2 textStateCallback) {
        e = new WeakReference(textStateCallback);
    }

    /**
     * Acts only when the appearance differs by reference. The callback's drawable state is copied
     * to the paint between the k and j calls, and the callback is notified even when the new
     * appearance is null.
     */
    public void h(d_2 textAppearance, Context context) {
        b_2 callback;
        if (f != textAppearance) {
            f = textAppearance;
            if (textAppearance != null) {
                textAppearance.k(context, a, b);
                callback = (b_2) e.get();
                if (callback != null) {
                    a.drawableState = callback.getState();
                }

                textAppearance.j(context, a, b);
                d = true;
            }

            callback = (b_2) e.get();
            if (callback != null) {
                callback.a();
                callback.onStateChange(callback.getState());
            }
        }
    }

    public void i(boolean dirty) {
        d = dirty;
    }

    /**
     * Needs an appearance already set through h(); f is dereferenced without a check.
     */
    public void j(Context context) {
        f.j(context, a, b);
    }

    public interface b_2 {
        void a();

        int[] getState();

        boolean onStateChange(int[] ints);
    }
}
