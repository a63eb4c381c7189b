/*
 * Rebuilds a reflective Type by recursing through its parts. The owner, raw type and arguments of
 * a parameterized type, the component of a generic array and the bounds of a wildcard each pass
 * back through a. Type variables go to the h method of field a, and any other type, such as a
 * plain Class, is returned as is.
 */
package com.google.common.reflect;

import java.lang.reflect.GenericArrayType;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;
import java.lang.reflect.WildcardType;

import unnamed.DeviceAdmin;
import unnamed.TypeHelper;
import unnamed.TypeVariableMapping;
import unnamed.ZE;
import unnamed.Types$ClassOwnership;
import unnamed.Types$ParameterizedTypeImpl;
import unnamed.Types$WildcardTypeImpl;

public final class a {
    public final ZE a;

    public a() {
        this.a = new ZE();
    }

    public final Type a(Type type) {
        // getClass is called only to throw at once on a null type.
        type.getClass();
        if (type instanceof TypeVariable) {
            TypeVariable typeVariable = (TypeVariable) type;
            ZE typeTable = this.a;
            typeTable.getClass();
            return typeTable.h(typeVariable, new TypeVariableMapping(typeVariable, typeTable));
        } else if (type instanceof ParameterizedType) {
            ParameterizedType parameterizedType = (ParameterizedType) type;
            Type ownerType = parameterizedType.getOwnerType();
            Type type2 = ownerType == null ? null : a(ownerType);
            Type resolve = a(parameterizedType.getRawType());
            Type[] resolveAll = b(parameterizedType.getActualTypeArguments());
            // A raw type is a Class and falls through to the final branch unchanged, so this cast
            // holds.
            Class cls = (Class) resolve;
            TypeHelper typeHelper = d.a;
            // Without an owner, the implementation picks one from the raw class; an explicit owner
            // is accepted only for a class that has an enclosing class.
            if (type2 == null) {
                return new Types$ParameterizedTypeImpl(Types$ClassOwnership.c.a(cls), cls, resolveAll);
            }
            DeviceAdmin.requireArgument(cls.getEnclosingClass() != null, "Owner type for unenclosed %s", cls);
            return new Types$ParameterizedTypeImpl(type2, cls, resolveAll);
        } else if (type instanceof GenericArrayType) {
            return d.b(a(((GenericArrayType) type).getGenericComponentType()));
        } else {
            if (type instanceof WildcardType) {
                WildcardType wildcardType = (WildcardType) type;
                Type[] lowerBounds = wildcardType.getLowerBounds();
                Type[] upperBounds = wildcardType.getUpperBounds();
                return new Types$WildcardTypeImpl(b(lowerBounds), b(upperBounds));
            }
            return type;
        }
    }

    public final Type[] b(Type[] typeArr) {
        Type[] typeArr2 = new Type[typeArr.length];
        for (int i = 0; i < typeArr.length; i++) {
            typeArr2[i] = a(typeArr[i]);
        }
        return typeArr2;
    }

    public a(ZE typeTable) {
        this.a = typeTable;
    }
}
