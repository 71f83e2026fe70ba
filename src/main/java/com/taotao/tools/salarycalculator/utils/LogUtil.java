package com.taotao.tools.salarycalculator.utils;

import android.util.Log;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

public class LogUtil {
    /** Common simpledateformat */
    public static String DEFAULT_SIMPLE_TIME_FORMAT = "HH:mm:ss";
    private static String fileName;
    private static String methodName;// method's name
    private static int lineNumber;// error's line number
    /**
     * Setting this to false makes every logging method a no-op, including the stack capture.
     */
    public static boolean isDebug = true; // debug log power
    /** Lowest android.util.Log priority that is printed. */
    private static int level = Log.VERBOSE;

    public static void setLevel(int priority) {
        level = priority;
    }
    /**
     * format method
     *
     * @param time
     */
    public static String getDateTime(long time) {
        // Zero or negative times give an empty string instead of a 1970 time.
        if (time <= 0) {
            return "";
        }
        Date date = new Date();
        date.setTime(time);
        // Formats in the device time zone, e.g. 13:05:09. A new formatter is made on each call.
        SimpleDateFormat sdf = new SimpleDateFormat(
                DEFAULT_SIMPLE_TIME_FORMAT);
        return sdf.format(date);
    }
    /**
     * creat log data method
     *
     * @param log
     */
    private static String createLog(String log) {
        // Produces e.g. "Log [13:05:09]:[onCreate:42]message". The message follows the closing
        // bracket with no separator.
        StringBuffer buffer = new StringBuffer();
        buffer.append("Log [" + getDateTime(System.currentTimeMillis()) + "]:");
        buffer.append("[");
        buffer.append(methodName);
        buffer.append(":");
        buffer.append(lineNumber);
        buffer.append("]");
        buffer.append(log);
        return buffer.toString();
    }
    /**
     * get file name, method name and code number
     *
     * @param sElements
     */
    private static void getMethodNames(StackTraceElement[] sElements) {
        // Index 0 is the LogUtil method that created the Throwable; the first element outside
        // LogUtil is the caller, also when one LogUtil method calls another, as e(Exception)
        // does. The tag is the caller's file name.
        int i = 1;
        while (LogUtil.class.getName().equals(sElements[i].getClassName())) {
            i++;
        }
        fileName = sElements[i].getFileName();
        methodName = sElements[i].getMethodName();
        lineNumber = sElements[i].getLineNumber();
    }
    /**
     * error print method
     *
     * @param msg
     */
    public static synchronized void e(String msg) {
        if (!isDebug || Log.ERROR < level)
            return;
        // Fills the shared static fields that createLog and the tag read just below; the methods
        // are synchronized, so another thread's call can't overwrite them in between.
        getMethodNames(new Throwable().getStackTrace());
        Log.e(fileName, createLog(msg));
    }
    public static void e(Exception e) {
        if (!isDebug)
            return;
        StringWriter sw = new StringWriter();
        e.printStackTrace(new PrintWriter(sw, true));
        e(sw.toString());
    }
    /**
     * info print method
     *
     * @param msg
     */
    public static synchronized void i(String msg) {
        if (!isDebug || Log.INFO < level)
            return;
        getMethodNames(new Throwable().getStackTrace());
        Log.i(fileName, createLog(msg));
    }
    /**
     * debug print method
     *
     * @param msg
     */
    public static synchronized void d(String msg) {
        if (!isDebug || Log.DEBUG < level)
            return;
        getMethodNames(new Throwable().getStackTrace());
        Log.d(fileName, createLog(msg));
    }
    /**
     * verbose print method
     *
     * @param msg
     */
    public static synchronized void v(String msg) {
        if (!isDebug || Log.VERBOSE < level)
            return;
        getMethodNames(new Throwable().getStackTrace());
        Log.v(fileName, createLog(msg));
    }
    /**
     * warn print method
     *
     * @param msg
     */
    public static synchronized void w(String msg) {
        if (!isDebug || Log.WARN < level)
            return;
        getMethodNames(new Throwable().getStackTrace());
        Log.w(fileName, createLog(msg));
    }

}
