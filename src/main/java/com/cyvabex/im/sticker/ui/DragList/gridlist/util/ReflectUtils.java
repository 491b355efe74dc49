/*
 * Calls a method by name on an object through reflection and returns what the call returns. It
 * looks for a declared method with the exact parameter types, starting at the object's class and
 * climbing superclasses. A null instance or empty name returns null at once.
 */
package com.cyvabex.im.sticker.ui.DragList.gridlist.util;

import android.text.TextUtils;

import java.lang.reflect.Method;

/**
 * 支持反射方法调用
 */
public class ReflectUtils {

    /**
     * 根据 name 和 parameterTypes 反射方法调用
     *
     * @param instance 类实例
     * @param name 方法名称
     * @param args 参数列表
     * @param parameterTypes 参数类型
     * @return 反射效果，null 代表没有调用到函数
     */
    public static Object invokeMethod(Object instance, String name, Object[] args, Class[] parameterTypes) {
        if (instance == null || TextUtils.isEmpty(name)) {
            return null;
        }
        Method method = null;

        Class clazz = instance.getClass();
        // The walk stops before Object, so methods declared only on Object are never found and
        // give null.
        while (clazz != Object.class) {
            try {
                // getDeclaredMethod sees private methods but not inherited ones, so a miss moves
                // the search to the superclass.
                method = clazz.getDeclaredMethod(name, parameterTypes);
            } catch (Exception e) {
                clazz = clazz.getSuperclass();
                continue;
            }

            break;
        }

        if (method != null) {
            // setAccessible lets private methods be called. Null comes back from a void method, a
            // null result, or a swallowed invoke failure.
            method.setAccessible(true);
            try {
                return method.invoke(instance, args);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return null;
    }
}
