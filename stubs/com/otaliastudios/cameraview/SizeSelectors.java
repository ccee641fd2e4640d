/*
 * Stand-in for the CameraView 1.x library (the camera device), which no registry serves. It keeps
 * only the members this app calls. Its "sensor" is the JPEG file named by the system property
 * cameraview.picture.
 */
package com.otaliastudios.cameraview;

import android.util.Size;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class SizeSelectors {
    public static SizeSelector maxHeight(final int height) {
        return source -> filter(source, size -> size.getHeight() <= height);
    }

    public static SizeSelector maxWidth(final int width) {
        return source -> filter(source, size -> size.getWidth() <= width);
    }

    /** Orders the sizes from the largest area down. */
    public static SizeSelector biggest() {
        return source -> {
            List<Size> sorted = new ArrayList<>(source);
            Collections.sort(sorted, Comparator.comparingLong((Size size) -> (long) size.getWidth() * size.getHeight()).reversed());
            return sorted;
        };
    }

    /** Applies each selector to what the one before it kept. */
    public static SizeSelector and(final SizeSelector... selectors) {
        return source -> {
            List<Size> result = source;
            for (SizeSelector selector : selectors) {
                result = selector.select(result);
            }
            return result;
        };
    }

    private interface Filter {
        boolean accepts(Size size);
    }

    private static List<Size> filter(List<Size> source, Filter filter) {
        List<Size> result = new ArrayList<>();
        for (Size size : source) {
            if (filter.accepts(size)) {
                result.add(size);
            }
        }
        return result;
    }
}
