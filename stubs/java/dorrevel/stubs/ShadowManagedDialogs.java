// Stand-in for the phone's Activity.showDialog: Robolectric's shadow prepares a managed dialog only when it first makes it, and never through onPrepareDialog(id, dialog, args) when args is null; Android prepares it on every show.
package dorrevel.stubs;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

@Implements(Activity.class)
public class ShadowManagedDialogs extends ShadowActivity {

	@RealObject
	private Activity real;

	@Implementation
	@Override
	protected boolean showDialog(int id, Bundle args) {
		return reflector(ActivityShowDialog.class, real).showDialog(id, args);
	}

	@ForType(Activity.class)
	interface ActivityShowDialog {
		@Direct
		boolean showDialog(int id, Bundle args);
	}
}
