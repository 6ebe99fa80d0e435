/*
 * Host stand-in for Robolectric: on a device a word's hex collation key is a prefix of the key of
 * a longer word that starts with it, which the provider's "GLOB key*" filter relies on. On the JVM
 * the key keeps its terminating zero bytes; they are dropped here.
 */
package com.obbetia.appkik.host;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.database.DatabaseUtils;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;
import org.robolectric.util.reflector.Static;

@Implements(DatabaseUtils.class)
public class ShadowCollationDatabaseUtils {

    @Implementation
    protected static String getHexCollationKey(String a_Name) {
        String key = reflector(DatabaseUtilsReflector.class).getHexCollationKey(a_Name);
        // Pairs are stripped while any remain at the end, so "410000" becomes "41".
        while (key.endsWith("00")) {
            key = key.substring(0, key.length() - 2);
        }
        return key;
    }

    @ForType(DatabaseUtils.class)
    interface DatabaseUtilsReflector {
        @Static
        @Direct
        String getHexCollationKey(String a_Name);
    }
}
