package be.allalix.android.MahjongCounter;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.FileOutputStream;

/**
 * Starts the app in Robolectric, which stands for the phone, as the launcher would:
 * mvn -q test -Dtest=Launcher
 * Prints what the main screen and any open dialog show, and saves both drawn into
 * target/main-screen.png. Its name doesn't end in Test, so a plain mvn test leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher
{
	@Test
	public void start() throws Exception
	{
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("be.allalix.android.MahjongCounter");
		System.out.println("Launching " + launch.getComponent().flattenToShortString());
		CounterMain main = Robolectric.buildActivity(CounterMain.class, launch).setup().get();
		shadowOf(Looper.getMainLooper()).idle();

		View screen = main.getWindow().getDecorView();
		System.out.println("Main screen:" + texts(screen));
		Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(picture);
		screen.draw(canvas);

		Dialog dialog = ShadowDialog.getLatestDialog();
		if(dialog != null && dialog.isShowing())
		{
			View window = dialog.getWindow().getDecorView();
			System.out.println("Dialog:" + texts(window));
			canvas.translate((screen.getWidth() - window.getWidth()) / 2f, (screen.getHeight() - window.getHeight()) / 2f);
			window.draw(canvas);
		}
		try(FileOutputStream out = new FileOutputStream("target/main-screen.png"))
		{
			picture.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Saved target/main-screen.png");
	}

	private static String texts(View view)
	{
		if(view instanceof TextView)
		{
			return view.isShown() ? " [" + ((TextView)view).getText() + "]" : "";
		}
		StringBuilder s = new StringBuilder();
		if(view instanceof ViewGroup)
		{
			for(int i = 0; i < ((ViewGroup)view).getChildCount(); i++)
			{
				s.append(texts(((ViewGroup)view).getChildAt(i)));
			}
		}
		return s.toString();
	}
}
