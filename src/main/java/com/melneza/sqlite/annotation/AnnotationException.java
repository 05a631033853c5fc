/*
 * Unchecked exception raised when an entity class lacks a usable Table or Column annotation.
 */
package com.melneza.sqlite.annotation;

public class AnnotationException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public AnnotationException(){}

    public AnnotationException(String msg){
        super(msg);
    }

    public AnnotationException(Throwable cause) {
        super(cause);
    }
}
