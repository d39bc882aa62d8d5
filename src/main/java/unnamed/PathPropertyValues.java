package unnamed;

import android.animation.PropertyValuesHolder;
import android.graphics.Path;
import android.graphics.PointF;
import android.util.Property;

public class PathPropertyValues {

	/**
	 * Creates a {@link PropertyValuesHolder} that animates a point property along the given path.
	 */
	public static PropertyValuesHolder createPathHolder(Property<?, PointF> property, Path path) {
		// A null converter means the path's points are set directly as PointF values.
		return PropertyValuesHolder.ofObject(property, null, path);
	}
}
