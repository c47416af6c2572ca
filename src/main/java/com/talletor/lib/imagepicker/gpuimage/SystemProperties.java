/*
 * Reads Android system properties as integers by running getprop in a child process, caching each
 * raw answer per key for the life of the process.
 */
package com.talletor.lib.imagepicker.gpuimage;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;

public class SystemProperties {

    private static Map<String, String> cache = new HashMap<String, String>();

    public static int getInt(String key, int defVal){
        // Keys longer than 31 characters are rejected before any lookup, and any parse or process
        // failure falls back to defVal.
        if(key.length()>31){
            throw new IllegalArgumentException("key.length > 31");
        }
        try {
            return Integer.parseInt(getProperty(key));
        } catch (Exception e) {
        }
        return defVal;
    }


    private static String getProperty(String key) throws Exception {
        if(cache.containsKey(key)){
            return cache.get(key);
        }
        // waitFor lets getprop exit before its single output line is read; a failed launch throws
        // before the cache put, so that key is retried on the next call.
        Process process = Runtime.getRuntime().exec("/system/bin/getprop " + key);
        process.waitFor();
        BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
        String value = reader.readLine();
        reader.close();
        process.destroy();
        cache.put(key, value);
        return value;
    }
}
