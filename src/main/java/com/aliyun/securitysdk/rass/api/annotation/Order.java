/*
 * Runtime-retained annotation carrying one int value, readable through reflection.
 */
package com.aliyun.securitysdk.rass.api.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface Order {

    int value();
}
