package com.google.common.reflect;

import com.google.common.collect.S;

import java.lang.reflect.Array;
import java.lang.reflect.GenericArrayType;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;
import java.lang.reflect.WildcardType;

import unnamed.SeekablePlayer;
import unnamed.TypeHelper;

/**
 * Handles each kind of Type: classes and parameterized raw types go to field b, a generic array
 * becomes its array Class, and variable bounds and wildcard upper bounds recurse through r.
 */
public final class b extends SeekablePlayer {
    public final S b;

    public b(S s) {
        super(2);
        this.b = s;
    }

    @Override
    public final void s(Class cls) {
        this.b.Q(cls);
    }

    @Override
    public final void t(GenericArrayType genericArrayType) {
        Type genericComponentType = genericArrayType.getGenericComponentType();
        // A zero-length array of the component's raw class yields the array Class, so a String
        // component gives String[].class.
        Class rawType = TypeToken.of(genericComponentType).getRawType();
        TypeHelper typeHelper = d.a;
        this.b.Q(Array.newInstance(rawType, 0).getClass());
    }

    @Override
    public final void u(ParameterizedType parameterizedType) {
        this.b.T_2((Class) parameterizedType.getRawType());
    }

    @Override
    public final void v(TypeVariable typeVariable) {
        r(typeVariable.getBounds());
    }

    @Override
    public final void w(WildcardType wildcardType) {
        r(wildcardType.getUpperBounds());
    }
}
