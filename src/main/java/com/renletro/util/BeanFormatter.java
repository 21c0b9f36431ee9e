/*
 * Turns arbitrary objects into readable text for logs and messages. describe prints numbers,
 * strings, dates and booleans directly and prints any other bean as (Class=name, prop=value, ...).
 * It expands maps, collections and object arrays element by element and recurses into other
 * property values. mapToString, collectionToString and arrayToString call describe for each
 * element. Numbers and dates go through two static formatters shared by all callers.
 */
package com.renletro.util;

import java.beans.PropertyDescriptor;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.sql.Timestamp;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;

import org.apache.commons.beanutils.PropertyUtils;

public class BeanFormatter
{

    /**
     * Both formatters are shared; each call holds the formatter's lock while it re-applies its
     * own pattern and formats, so neither another caller's pattern nor state carries over.
     */
    private static SimpleDateFormat dateFormat = new SimpleDateFormat();

    /**
     * Guarded the same way as dateFormat; its pattern is re-applied on every formatNumber call.
     */
    private static DecimalFormat numberFormat = new DecimalFormat();

    public static String formatNumber(final Number number)
    {
        // Up to three decimals and no grouping, e.g. 3.14159 gives "3.142" and 1234.5 gives
        // "1234.5".
        String pattern = "##.###";
        synchronized (numberFormat)
        {
            numberFormat.applyPattern(pattern);
            return numberFormat.format(number);
        }
    }

    public static String describe(final Object obj) throws Exception
    {
        // null prints as an empty string, so a null non-simple property value shows as name= with
        // nothing after it.
        if (obj == null)
        {
            return "";
        }
        PropertyDescriptor[] properties = PropertyUtils.getPropertyDescriptors(obj);
        final StringBuffer buf = new StringBuffer();
        Class clazz = obj.getClass();
        if (obj instanceof Number)
        {
            buf.append(formatNumber((Number) obj));
        }
        else if (obj instanceof String)
        {
            buf.append((String) obj);
        }
        else if (obj instanceof Date)
        {
            buf.append(formatDate((Date) obj, null));
        }
        else if (obj instanceof Boolean)
        {
            buf.append(String.valueOf(obj));
        }
        else
        {
            // An object that is itself a Class produces no text. For that reason a bean's class
            // property, whose value is a Class, ends up as ", class=" with an empty value.
            if (!isClassType(clazz))
            {
                buf.append("(");
                buf.append("Class=");
                buf.append(clazz.getName());
                for (int i = 0; i < properties.length; i++)
                {
                    PropertyDescriptor property = properties[i];
                    // Write-only properties are skipped, so they add no separator either.
                    if (!PropertyUtils.isReadable(obj, property.getName()))
                    {
                        continue;
                    }
                    buf.append(", ");
                    buf.append(property.getName());
                    buf.append("=");
                    Object value = PropertyUtils.getSimpleProperty(obj, property.getName());
                    // Simple types use String.valueOf, so a Date property prints in Date.toString
                    // form rather than through formatDate, and a null value prints as "null".
                    if (isSimpleType(property.getPropertyType()))
                    {
                        // 简单类型，简单格式化
                        buf.append(String.valueOf(value));
                    }
                    else
                    {
                        // 遇到Map或Collection，详细输出其元素。其余一律递归输出
                        if (value instanceof Map)
                        {
                            // Map类型
                            buf.append(mapToString((Map) value));
                        }
                        else if (value instanceof Collection)
                        {// Collection 类型
                            buf.append(collectionToString((Collection) value));
                        }
                        else if (value instanceof Object[])
                        {// 数组类型
                            buf.append(arrayToString((Object[]) value));
                        }
                        else
                        {
                            // Any other value recurses, so a nested bean prints as its own
                            // parenthesised block inside this one.
                            buf.append(describe(value));
                        }
                    }
                }
                buf.append(")");
            }

        }
        return buf.toString();
    }

    /**
     * 转换异常信息
     * 
     * @param ex
     * @return
     */
    public static String stackTraceOf(final Throwable ex)
    {
        // Prints the full trace, including causes, into an in-memory writer and returns it as
        // text; ex must not be null.
        StringWriter sStr = new StringWriter();
        PrintWriter wrt = new PrintWriter(sStr);
        ex.printStackTrace(wrt);
        sStr.flush();
        return sStr.toString();
    }

    public static String collectionToString(final Collection col) throws Exception
    {
        if (col == null)
        {
            // null gives "[]", the same as an empty collection; otherwise elements appear in the
            // collection's iteration order.
            return "[]";
        }
        return arrayToString(col.toArray());
    }

    /**
     * 
     * @param date
     * @param pattern
     *            when pattern is empty -> yyyy-MM-dd is used
     * @return
     */
    public static String formatDate(final Date date, final String pattern)
    {
        if (date == null)
        {
            // A null date gives null rather than an empty string, unlike describe.
            return null;
        }
        String pat_ = pattern;
        if (SessionIds.isEmpty(pattern))
        {
            pat_ = "yyyy-MM-dd";
        }
        synchronized (dateFormat)
        {
            dateFormat.applyPattern(pat_);
            return dateFormat.format(date);
        }
    }

    public static String mapToString(final Map map) throws Exception
    {
        final StringBuffer buf = new StringBuffer();
        buf.append("{");
        if (map != null)
        {
            int i = 0;
            // i counts entries so the separator goes before every entry except the first; the
            // order follows the map's key iteration.
            for (final Iterator iter = map.keySet().iterator(); iter.hasNext(); ++i)
            {
                Object key = iter.next();
                if (i > 0)
                {
                    buf.append(", ");
                }
                buf.append(describe(key));
                buf.append("=");
                // Keys and values both go through describe, so a null value shows as key= with
                // nothing after it.
                buf.append(describe(map.get(key)));
            }
        }
        buf.append("}");
        return buf.toString();
    }

    public static String arrayToString(final Object[] array) throws Exception
    {
        final StringBuffer buf = new StringBuffer();
        buf.append("[");
        if (array != null)
        {
            for (int i = 0; i < array.length; ++i)
            {
                if (i > 0)
                {
                    buf.append(", ");
                }
                buf.append(describe(array[i]));
            }
        }
        buf.append("]");
        return buf.toString();
    }

    /**
     * Exact class match against the primitive and wrapper types of int, long, byte, short,
     * boolean, float and double, plus String, Date and Timestamp; char, Character and other Date
     * subclasses are not counted.
     */
    public static boolean isSimpleType(final Class clazz)
    {
        // 判断类型
        if (clazz.equals(Integer.TYPE) || clazz.equals(Integer.class) || clazz.equals(Long.TYPE)
                || clazz.equals(Long.class) || clazz.equals(Byte.TYPE) || clazz.equals(Byte.class)
                || clazz.equals(Short.TYPE) || clazz.equals(Short.class) || clazz.equals(Boolean.TYPE)
                || clazz.equals(Boolean.class) || clazz.equals(Float.TYPE) || clazz.equals(Float.class)
                || clazz.equals(Double.TYPE) || clazz.equals(Double.class) || clazz.equals(String.class)
                || clazz.equals(Date.class) || clazz.equals(Timestamp.class))
        {
            return true;
        }
        else
        {
            return false;
        }
    }

    public static boolean isClassType(final Class clazz)
    {
        // True only for Class itself, which is the case when describe is handed a Class object.
        if (clazz.equals(Class.class))
        {
            return true;
        }
        return false;
    }
}
