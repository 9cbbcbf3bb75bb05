/**
 * Integer geometry helpers used throughout the application:
 * distances, segment intersection, angular direction and accent-insensitive text.
 */
public final class Geometry
{
  /** Set by {@link #intersectSegment} to the intersection point of the most recent call that hit the segment. */
  public static int hitX, hitY;

  /**
   * Each character maps to the character at the same index in plainChars, so the two strings must
   * stay equal in length and aligned.
   */
  private static String accentedChars = "\u00e1\u00e0\u1ea3\u0103\u1ea1\u0103\u1eaf\u1eb1\u1eb3\u1eb5\u1eb7\u00e2\u1ea5\u1ea7\u1ea9\u1eab\u1ead\u00e9\u00e8\u1ebb\u1ebd\u1eb9\u00ea\u1ebf\u1ec1\u1ec3\u1ec5\u1ec7\u00ed\u0301\u1ec9\u0129\u1ecb\u00f3\u0323\u1ecf\u01a1\u1ecd\u00f4\u1ed1\u1ed3\u1ed5\u1ed7\u1ed9\u01a1\u1edb\u1edd\u1edf\u1ee1\u1ee3\u00fa\u00f9\u1ee7\u0169\u1ee5\u01b0\u1ee9\u1eeb\u1eed\u1eef\u1ef1\u01b0\u1ef3\u1ef7\u1ef9\u1ef5\u0111\u00c1\u00c0\u1ea2\u0102\u1ea0\u0102\u1eae\u1eb0\u1eb2\u1eb4\u1eb6\u00c2\u1ea4\u1ea6\u1ea8\u1eaa\u1eac\u00c9\u00c8\u1eba\u1ebc\u1eb8\u00ca\u1ebe\u1ec0\u1ec2\u1ec4\u1ec6\u00cd\u0300\u1ec8\u0128\u1eca\u00d3\u0309\u1ece\u01a0\u1ecc\u00d4\u1ed0\u1ed2\u1ed4\u1ed6\u1ed8\u01a0\u1eda\u1edc\u1ede\u1ee0\u1ee2\u00da\u00d9\u1ee6\u0168\u1ee4\u01af\u1ee8\u1eea\u1eec\u1eee\u1ef0\u01af\u1ef2\u1ef6\u1ef8\u1ef4\u0110";
  private static String plainChars     = "aaaaaaaaaaaaaaaaaeeeeeeeeeeeiiiiiooooooooooooooooouuuuuuuuuuuyyyyydaaaaaaaaaaaaaaaaaeeeeeeeeeeeiiiiiooooooooooooooooouuuuuuuuuuuyyyyyd";

  public static int distance(int x1, int y1, int x2, int y2) {
    // Integer root of the squared distance; (0,0) to (3,4) gives 25, which gives 5.
    return sqrt(squaredDistance(x1, y1, x2, y2));
  }

  public static int squaredDistance(int x1, int y1, int x2, int y2) {
    return square(x2 - x1) + square(y2 - y1);
  }

  private static int square(int v) {
    return v * v;
  }

  public static int abs(int v) {
    if (v < 0) {
      return -v;
    }
    return v;
  }

  /**
   * Newton iteration starting at (n+1)/2 that stops once a step changes x by at most 1; for 25, x
   * goes 13, 7, 5, 5 and 5 is returned. Zero or negative input gives 0.
   */
  private static int sqrt(int n) {
    if (n <= 0) return 0;
    int x = (n + 1) / 2;
    while (true) {
      int previous = x;
      x = (x + n / x) / 2;
      if (abs(previous - x) <= 1) {
        return x;
      }
    }
  }

  /**
   * Projects (px, py) onto the segment; returns the squared distance to the
   * foot point, or Integer.MAX_VALUE when it falls outside the segment.
   */
  public static int intersectSegment(int x1, int y1, int x2, int y2, int px, int py) {
    int slopeA, slopeB;
    int ix = 0, iy = 0;
    int dx = x2 - x1;
    int dy = y2 - y1;
    // For vertical and horizontal segments, the foot point takes the segment's fixed coordinate
    // and the point's other coordinate, which avoids dividing by zero below.
    if (dx == 0) {
      ix = x1;
      iy = py;
    } else if (dy == 0) {
      ix = px;
      iy = y1;
    } else {
      // Slopes are kept in 8.8 fixed point: slopeA is the segment's dy/dx and slopeB is the
      // perpendicular's -dx/dy.
      slopeA = (dy << 8) / dx;
      slopeB = -(dx << 8) / dy;
      // The foot is solved along x for segments wider than tall and along y otherwise; the other
      // coordinate then follows from the line equation.
      if (abs(dx) >= abs(dy)) {
        ix = slopeA == 0 ? px
            : ((slopeA * x1 - slopeB * px) + (py - y1 << 8)) / (slopeA - slopeB);
        iy = y1 + (slopeA * (ix - x1) >> 8);
      } else {
        iy = slopeB == 0 ? py
            : ((slopeA * py - slopeB * y1) + (px - x1 << 8)) / (slopeA - slopeB);
        ix = (slopeB * (y1 - iy) >> 8) + x1;
      }
    }
    // hitX and hitY change only on a hit; a miss leaves the previous values in place.
    boolean onSegment = ix >= Math.min(x1, x2) && ix <= Math.max(x1, x2)
        && iy >= Math.min(y1, y2) && iy <= Math.max(y1, y2);
    if (onSegment) {
      hitX = ix;
      hitY = iy;
      return squaredDistance(px, py, ix, iy);
    }
    return Integer.MAX_VALUE;
  }

  /**
   * Flips y so that screen-up is positive and compares dy/dx, scaled by 1024, against fixed
   * bounds. 0 means rightward, 2 up, 4 left and 6 down, counting counterclockwise; (0,0) to
   * (10,-10) gives slope 1024 and so 1. A zero dx falls through to 2 or 6.
   */
  public static int direction8(int x1, int y1, int x2, int y2) {
    int dx = x2 - x1;
    int dy = y1 - y2;
    if (dx != 0) {
      int slope = (dy << 10) / dx;
      if (slope >= -421 && slope < 421) {
        return dx > 0 ? 0 : 4;
      }
      if (slope >= -2472 && slope < -421) {
        return dx > 0 ? 7 : 3;
      }
      if (slope >= 421 && slope < 2472) {
        return dx > 0 ? 1 : 5;
      }
    }
    return dy > 0 ? 2 : 6;
  }

  /**
   * Uses the same numbering as direction8 with screen y, so downward gives 6; ties go to the
   * vertical result.
   */
  public static int cardinalDirection(int x1, int y1, int x2, int y2) {
    int dx = x2 - x1;
    int dy = y2 - y1;
    if (abs(dx) > abs(dy)) {
      return dx > 0 ? 0 : 4;
    }
    return dy > 0 ? 6 : 2;
  }

  public static int axisDirection(int x1, int y1, int x2, int y2) {
    return abs(x2 - x1) > abs(y2 - y1) ? 0 : 2;
  }

  /** Inserts value into the sorted array unless present; returns the new length. */
  public static int insertSorted(short value, short[] array, int length) {
    int low = 0;
    int high = length - 1;
    while (true) {
      if (low > high) {
        System.arraycopy(array, low, array, low + 1, length - low);
        array[low] = value;
        return length + 1;
      }
      int mid = (low + high) / 2;
      if (array[mid] == value) return length;
      if (array[mid] < value) {
        low = mid + 1;
      } else {
        high = mid - 1;
      }
    }
  }

  /**
   * Shifts later elements left by one; the old last slot keeps its value, and the caller must
   * reduce its own length.
   */
  public static void removeAt(Object array, int index, int length) {
    System.arraycopy(array, index + 1, array, index, length - index - 1);
  }

  /**
   * The rectangle is half-open, so px == rx + rw is outside.
   */
  public static boolean containsPoint(int px, int py, int rx, int ry, int rw, int rh) {
    return px >= rx && px < rx + rw && py >= ry && py < ry + rh;
  }

  static char foldChar(char c) {
    // The range '/' to '9' keeps the slash and the digits unchanged.
    if ((c >= '/' && c <= '9') || (c >= 'a' && c <= 'z')) {
      return c;
    }
    if (c >= 'A' && c <= 'Z') {
      return (char) (c + 32);
    }
    int idx = accentedChars.indexOf(c);
    if (idx > -1) {
      return plainChars.charAt(idx);
    }
    // Characters not covered above all fold to a space, so different punctuation compares as
    // equal.
    return ' ';
  }

  /** Case- and accent-insensitive lexicographic comparison. */
  public static int compareIgnoreAccents(String a, String b) {
    int lenA = a.length();
    int lenB = b.length();
    for (int i = 0; i < lenA && i < lenB; i++) {
      char ca = foldChar(a.charAt(i));
      char cb = foldChar(b.charAt(i));
      if (ca > cb) return 1;
      if (ca < cb) return -1;
    }
    if (lenA > lenB) return 1;
    if (lenA < lenB) return -1;
    return 0;
  }
}
