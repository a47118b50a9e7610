/*
 * Builds a single plane by reflection on the framework's SurfacePlane constructor, filling it with
 * the colour that is current when the planes are created.
 */
package device;

import android.graphics.Color;
import android.media.Image;
import android.media.ImageReader;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowImageReader;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.lang.reflect.Array;
import java.nio.ByteBuffer;

/**
 * Stands in for the device's image buffers: each image an ImageReader hands out has one RGBA
 * plane (pixel stride 4, row stride width * 4) filled with the screen's content, the colour that
 * ShadowVirtualDisplay shows.
 */
@Implements(className = "android.media.ImageReader$SurfaceImage")
public class ShadowSurfaceImage extends ShadowImageReader.ShadowSurfaceImage {
	private static final String PLANE_CLASS = "android.media.ImageReader$SurfaceImage$SurfacePlane";

	@RealObject
	private Image realImage;

	@Implementation
	protected Object nativeCreatePlanes(int numPlanes, int readerFormat, long readerUsage)
			throws ClassNotFoundException {
		int color = ShadowVirtualDisplay.getScreenColor();
		int width = realImage.getWidth();
		int height = realImage.getHeight();
		ByteBuffer buffer = ByteBuffer.allocateDirect(width * height * 4);
		while (buffer.hasRemaining()) {
			buffer.put((byte) Color.red(color)).put((byte) Color.green(color))
					.put((byte) Color.blue(color)).put((byte) Color.alpha(color));
		}
		buffer.rewind();
		Class<?> planeClass = Class.forName(PLANE_CLASS, true, Image.class.getClassLoader());
		Object planes = Array.newInstance(planeClass, 1);
		Array.set(planes, 0, ReflectionHelpers.callConstructor(planeClass,
				ClassParameter.from(realImage.getClass(), realImage),
				ClassParameter.from(int.class, width * 4),
				ClassParameter.from(int.class, 4),
				ClassParameter.from(ByteBuffer.class, buffer)));
		return planes;
	}
}
