/*
 * Walks every nested class of R by reflection and checks each field's value against the app's
 * resources. The type name, the entry name, the package and a lookup back by name must all agree,
 * and the fields are counted against a fixed total.
 */
package com.melletra.keywe;

import static org.junit.Assert.assertEquals;

import android.content.res.Resources;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Every number in R.java names, in the packaged resources, the resource of its own type and name. */
@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {

    @Test
    public void everyRFieldResolvesToItsOwnResource() throws Exception {
        Resources res = RuntimeEnvironment.getApplication().getResources();
        int count = 0;
        for (Class<?> type : R.class.getDeclaredClasses()) {
            for (Field field : type.getDeclaredFields()) {
                // The fields are static, so no instance is passed.
                int id = field.getInt(null);
                String where = type.getSimpleName() + "." + field.getName();
                assertEquals(where, type.getSimpleName(), res.getResourceTypeName(id));
                // A dot in a resource name (ThemeBase.Translucent) is an underscore in R.
                assertEquals(where, field.getName(), res.getResourceEntryName(id).replace('.', '_'));
                assertEquals(where, "com.melletra.keywe", res.getResourcePackageName(id));
                // Looking the entry up by its own name, dots included, must give back the same id.
                assertEquals(where, id, res.getIdentifier(res.getResourceEntryName(id), type.getSimpleName(),
                        "com.melletra.keywe"));
                count++;
            }
        }
        // Adding or removing a field changes this total and fails the test.
        assertEquals(669, count);
    }
}
