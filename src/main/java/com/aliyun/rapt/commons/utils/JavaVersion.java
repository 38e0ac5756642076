package com.aliyun.rapt.commons.utils;

public enum JavaVersion {

    JAVA_1_7(7);

    /**
     * The feature number: 7 for "1.7", 17 for "17".
     */
    final int feature;

    JavaVersion(int feature) {
        this.feature = feature;
    }
}
