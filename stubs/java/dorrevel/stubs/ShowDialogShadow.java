// Stand-in for Android's own Activity.showDialog, which calls onPrepareDialog(id, dialog, args) on every show; Robolectric's calls the two-argument form, on the first show only.
package dorrevel.stubs;

import static org.robolectric.util.ReflectionHelpers.ClassParameter.from;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

@Implements(Activity.class)
public class ShowDialogShadow extends ShadowActivity {
	@RealObject private Activity real;

	@Implementation
	@Override
	protected boolean showDialog(int id, Bundle args) {
		boolean prepared = args != null && getDialogById(id) == null;
		if (!super.showDialog(id, args)) return false;
		if (!prepared)
			ReflectionHelpers.callInstanceMethod(Activity.class, real, "onPrepareDialog",
					from(int.class, id), from(Dialog.class, getDialogById(id)), from(Bundle.class, args));
		return true;
	}
}
