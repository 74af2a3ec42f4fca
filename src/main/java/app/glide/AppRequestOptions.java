package app.glide;

import android.content.res.Resources;

import com.bumptech.glide.h_2;

import f6.b_2;
import f6.g_2;

import o6.o_2;

import w6.a_2;

/**
 * The {@link w6.f_2} to use when creating requests; every option returns this type so calls can be chained.
 */
public final class AppRequestOptions extends w6.f_2 implements Cloneable {
    @Override
    public AppRequestOptions U(int width, int height) {
        return (AppRequestOptions) super.U(width, height);
    }

    @Override
    public AppRequestOptions V(int value) {
        return (AppRequestOptions) super.V(value);
    }

    @Override
    public AppRequestOptions W(h_2 priority) {
        return (AppRequestOptions) super.W(priority);
    }

    @Override
    public AppRequestOptions c0(g_2 option, Object value) {
        return (AppRequestOptions) super.c0(option, value);
    }

    @Override
    public AppRequestOptions d0(f6.f_2 key) {
        return (AppRequestOptions) super.d0(key);
    }

    @Override
    public AppRequestOptions e0(float multiplier) {
        return (AppRequestOptions) super.e0(multiplier);
    }

    @Override
    public AppRequestOptions f0(boolean flag) {
        return (AppRequestOptions) super.f0(flag);
    }

    @Override
    public AppRequestOptions g0(Resources.Theme theme) {
        return (AppRequestOptions) super.g0(theme);
    }

    @Override
    public AppRequestOptions h0(f6.l_2 transformation) {
        return (AppRequestOptions) super.h0(transformation);
    }

    @Override
    public AppRequestOptions l0(boolean flag) {
        return (AppRequestOptions) super.l0(flag);
    }

    @Override
    public AppRequestOptions a(a_2 other) {
        return (AppRequestOptions) super.a(other);
    }

    @Override
    public AppRequestOptions b() {
        return (AppRequestOptions) super.b();
    }

    /**
     * Overridden as public and typed here, so copies can be changed without affecting the source
     * options.
     */
    @Override
    public AppRequestOptions clone() {
        return (AppRequestOptions) super.clone();
    }

    @Override
    public AppRequestOptions d(Class resourceClass) {
        return (AppRequestOptions) super.d(resourceClass);
    }

    @Override
    public AppRequestOptions e(h6.j_2 strategy) {
        return (AppRequestOptions) super.e(strategy);
    }

    @Override
    public AppRequestOptions f(o_2 strategy) {
        return (AppRequestOptions) super.f(strategy);
    }

    @Override
    public AppRequestOptions h(b_2 format) {
        return (AppRequestOptions) super.h(format);
    }

    @Override
    public AppRequestOptions O() {
        return (AppRequestOptions) super.O();
    }

    @Override
    public AppRequestOptions P() {
        return (AppRequestOptions) super.P();
    }

    @Override
    public AppRequestOptions Q() {
        return (AppRequestOptions) super.Q();
    }

    @Override
    public AppRequestOptions R() {
        return (AppRequestOptions) super.R();
    }
}
