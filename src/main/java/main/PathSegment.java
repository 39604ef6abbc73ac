package main;

import common.Toolkit;

import java.io.InputStream;
import java.util.Vector;

/**
 * Where and when a level-7 enemy comes in: its offset from the camera, its velocity
 * (-1: aimed at the player), its kind and the delay after the previous one, in ms.
 */
public final class PathSegment {
    public int offsetX, offsetY, velocityX, velocityY, kind, delay;

    /**
     * Reads the segments of each chunk; the file holds seven numbers a segment:
     * chunk, delay, offsetX, offsetY, velocityX, velocityY, kind
     * @return the segments of each chunk, null where a chunk has none
     */
    public static final PathSegment[][] loadPaths(String resource, int chunks) {
        PathSegment[][] paths = new PathSegment[chunks][];
        Vector numbers = new Vector();
        try {
            InputStream in = resource.getClass().getResourceAsStream(resource);
            int c, value = 0, sign = 1;
            boolean digits = false;
            do {
                c = in.read();
                if (c >= '0' && c <= '9') {
                    value = value * 10 + c - '0';
                    digits = true;
                } else if (c == '-') {
                    sign = -1;
                } else {
                    if (digits) {
                        numbers.addElement(new Integer(sign * value));
                    }
                    value = 0;
                    sign = 1;
                    digits = false;
                }
            } while (c != -1);
            in.close();
        } catch (Exception e) {
        }
        for (int i = 0; i + 6 < numbers.size(); i += 7) {
            int chunk = ((Integer) numbers.elementAt(i)).intValue();
            if (chunk >= 0 && chunk < chunks) {
                PathSegment segment = new PathSegment();
                segment.delay = ((Integer) numbers.elementAt(i + 1)).intValue();
                segment.offsetX = ((Integer) numbers.elementAt(i + 2)).intValue();
                segment.offsetY = ((Integer) numbers.elementAt(i + 3)).intValue();
                segment.velocityX = ((Integer) numbers.elementAt(i + 4)).intValue();
                segment.velocityY = ((Integer) numbers.elementAt(i + 5)).intValue();
                segment.kind = ((Integer) numbers.elementAt(i + 6)).intValue();
                PathSegment[] old = paths[chunk] == null ? new PathSegment[0] : paths[chunk];
                paths[chunk] = new PathSegment[old.length + 1];
                System.arraycopy(old, 0, paths[chunk], 0, old.length);
                paths[chunk][old.length] = segment;
            }
        }
        return paths;
    }

    /**
     * Makes three segments for a chunk the file leaves empty: enemies of the kind
     * coming in from the right edge, aimed at the player, sooner on later levels
     */
    public static final PathSegment[] buildPaths(int kind, int level, int seed) {
        PathSegment[] paths = new PathSegment[3];
        for (int i = 0; i < paths.length; i++) {
            paths[i] = new PathSegment();
            paths[i].kind = kind;
            paths[i].offsetX = Toolkit.screenWidth;
            paths[i].offsetY = (seed + i) * 37 % (Toolkit.screenHeight * 3 / 4) + Toolkit.screenHeight / 8;
            paths[i].velocityX = -1;
            paths[i].velocityY = -1;
            paths[i].delay = 2400 - level * 100;
        }
        return paths;
    }
}
