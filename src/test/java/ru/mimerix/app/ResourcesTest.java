/*
 * The built resource table keeps the ids that R.java gives.
 */
package ru.mimerix.app;

import static org.junit.Assert.assertEquals;

import android.content.res.Resources;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {

    @Test
    public void everyIdOfRNamesItsResource() throws Exception {
        Resources resources = RuntimeEnvironment.getApplication().getResources();

        // For every nested class of R and every field in it, the built table must resolve the id
        // back to the same type and entry name.
        for (Class<?> type : R.class.getDeclaredClasses()) {
            for (Field field : type.getFields()) {
                int id = field.getInt(null);
                String built = resources.getResourceTypeName(id) + "/" + resources.getResourceEntryName(id);
                // A built entry name may hold dots where the R field name has underscores, so dots
                // are turned into underscores before comparing.
                assertEquals(type.getSimpleName() + "/" + field.getName(), built.replace('.', '_'));
            }
        }
    }
}
