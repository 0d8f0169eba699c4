package be.allalix.android.MahjongCounter;

import static org.junit.Assert.assertEquals;

import android.content.res.Resources;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

/** The committed R.java stays the app's R class: every id in it names its own resource. */
@RunWith(RobolectricTestRunner.class)
public class ResourceIdsTest
{
	@Test
	public void everyFieldOfRNamesItsResource() throws Exception
	{
		Resources resources = RuntimeEnvironment.getApplication().getResources();
		for(Class<?> type : R.class.getClasses())
		{
			for(Field field : type.getFields())
			{
				assertEquals("be.allalix.android.MahjongCounter:" + type.getSimpleName() + "/" + field.getName(),
						resources.getResourceName(field.getInt(null)));
			}
		}
	}
}
