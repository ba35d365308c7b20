package dorrevel.com;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** The README's start command: starts the app from its launcher and prints where it lands. */
public class AppStart extends AppTestBase {

	private static void show(Activity a) {
		TextView title = (TextView) a.findViewById(R.id.title), sub = (TextView) a.findViewById(R.id.subTitle);
		System.out.println("== " + a.getClass().getSimpleName() + (title == null ? "" : ": " + title.getText() + sub.getText()));
	}

	@Test
	public void start() throws Exception {
		// The application must start a service when it is created; with none,
		// getNextStartedService returns null and this line throws.
		System.out.println("Application: " + RuntimeEnvironment.getApplication().getClass().getName()
				+ ", started " + shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		show(splash);
		ViewFlipper vf = (ViewFlipper) splash.findViewById(R.id.viewFipper01);
		System.out.println("   intro pages: " + vf.getChildCount());
		// With this setting at "0", the next launch skips the intro pages and goes on to the
		// following screen.
		PrivateDB.GetDB(splash).saveOneUserSetting("AllUser", "ShowIntroductionOnce", "0");
		SecondPanelActivity home = next(Robolectric.buildActivity(SplashActivity.class).setup().get());
		show(home);
		// Gives the grid time to fill before its children are read.
		settle(1000);
		GridView grid = (GridView) home.findViewById(R.id.cmdView);
		for (int i = 0; i < grid.getChildCount(); i++)
			System.out.println("   " + ((TextView) grid.getChildAt(i).findViewById(R.id.ItemText)).getText());
		// Once a user exists, the launcher leads to a different screen, which is printed as well.
		createUser("tester", "secret1");
		show(next(Robolectric.buildActivity(SplashActivity.class).setup().get()));
	}
}
