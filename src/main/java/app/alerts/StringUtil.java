/*
 * Reports null or zero-length strings as empty; whitespace-only strings are not empty.
 */
package app.alerts;

public abstract class StringUtil {
    public static boolean isEmpty(String str){
        if( str == null || str.equals("") ) return true;

        return false;
    }
}
