package com.jl;

import java.lang.annotation.Annotation;

public class JLReflect {

    public static class ClassReflect {

        // The class's annotation of the given type, or null when it has none.
        public static Annotation getAnnotate(Class clazz, Class annotation) {
            return clazz.getAnnotation(annotation);
        }

    }

}
