/*
 * Builds IDs from the current epoch millis followed by eight random UUID characters.
 */
package com.melneza.common.utils;

import java.util.UUID;

public class IDUtils {


    public static String uuid() {
        return System.currentTimeMillis() + UUID.randomUUID().toString().substring(0, 8);
    }

}
