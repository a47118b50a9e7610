package device;

import android.graphics.Canvas;
import android.graphics.Color;
import android.hardware.display.DisplayManagerGlobal;
import android.hardware.display.IVirtualDisplayCallback;
import android.hardware.display.VirtualDisplay;
import android.view.Display;
import android.view.Surface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stands in for the device's screen: nothing renders into a virtual display here, so this keeps
 * the virtual displays not yet released and paints the screen's content, one colour, into the
 * surface of each.
 */
@Implements(VirtualDisplay.class)
public class ShadowVirtualDisplay {
	private static final List<VirtualDisplay> displays = new CopyOnWriteArrayList<VirtualDisplay>();
	private static volatile int screenColor = Color.BLACK;

	@RealObject
	private VirtualDisplay realDisplay;

	@Implementation
	protected void __constructor__(DisplayManagerGlobal global, Display display,
			IVirtualDisplayCallback token, Surface surface) {
		Shadow.invokeConstructor(VirtualDisplay.class, realDisplay,
				ClassParameter.from(DisplayManagerGlobal.class, global),
				ClassParameter.from(Display.class, display),
				ClassParameter.from(IVirtualDisplayCallback.class, token),
				ClassParameter.from(Surface.class, surface));
		displays.add(realDisplay);
	}

	/** Shows the colour on the screen: every virtual display still open gets a frame of it. */
	public static void showScreen(int color) {
		screenColor = color;
		for (VirtualDisplay display : displays) {
			// release() drops the token
			if (display.getToken() == null) {
				displays.remove(display);
				continue;
			}
			Surface surface = display.getSurface();
			Canvas canvas = surface.lockCanvas(null);
			canvas.drawColor(color);
			surface.unlockCanvasAndPost(canvas);
		}
	}

	public static int getScreenColor() {
		return screenColor;
	}

	public static void reset() {
		displays.clear();
		screenColor = Color.BLACK;
	}
}
