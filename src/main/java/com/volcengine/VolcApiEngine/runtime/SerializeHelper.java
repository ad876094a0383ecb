package com.volcengine.VolcApiEngine.runtime;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

public class SerializeHelper {

    /**
     * True for a class that is not an enum but holds public static constants of its own type,
     * which decodeEnumLikeClass reads back by field name.
     */
    public boolean isEnumLikeClass(Class<?> clazz) {
        if (clazz.isEnum()) {
            return false;
        }
        for (Field field : clazz.getDeclaredFields()) {
            int modifiers = field.getModifiers();
            if (Modifier.isPublic(modifiers) && Modifier.isStatic(modifiers) && field.getType() == clazz) {
                return true;
            }
        }
        return false;
    }
}
