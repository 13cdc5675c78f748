/*
 * Compares dotted numeric version strings segment by segment and returns a negative, zero or
 * positive value like compareTo. Trailing zero segments count as equal, so "4.12" equals "4.12.0".
 */
package vn.weldalia.sdk;

import android.text.TextUtils;

class VersionHelper {

    static int compare(String version, String otherVersion) {
        // An empty other version always makes version count as greater.
        if (TextUtils.isEmpty(otherVersion)) {
            return 1; // NOTE: Ignore empty comparisons
        }

        if (version.equals(otherVersion)) {
            return 0;
        }

        int startPos1 = 0;
        int startPos2 = 0;

        int endPos1, endPos2;
        Integer value1, value2;

        int result;

        // Each pass parses one segment from each string as an Integer; a side on its last segment
        // gets endPos -1, so its startPos resets to 0 below.
        while (true) {
            endPos1 = version.indexOf('.', startPos1);
            endPos2 = otherVersion.indexOf('.', startPos2);

            value1 = Integer.valueOf(endPos1 < 0
                    ? version.substring(startPos1)
                    : version.substring(startPos1, endPos1));

            value2 = Integer.valueOf(endPos2 < 0
                    ? otherVersion.substring(startPos2)
                    : otherVersion.substring(startPos2, endPos2));

            result = value1.compareTo(value2);

            startPos1 = endPos1 + 1;
            startPos2 = endPos2 + 1;

            if (result != 0) {
                break;
            }

            if (endPos1 < 0 || endPos2 < 0) {
                break;
            }
        }

        if (result == 0) {
            if (startPos1 > startPos2) {
                return containsNonZeroValue(version, startPos1) ? 1 : 0;
            } else if (startPos1 < startPos2) {
                return containsNonZeroValue(otherVersion, startPos2) ? -1 : 0;
            }
        }

        return result;
    }

    /**
     * Any character other than '0' or '.' from the given position counts as non-zero, so "0.00"
     * gives false.
     */
    private static boolean containsNonZeroValue(final String version, int currentPos) {
        final int length = version.length();
        int curChar;
        while (currentPos < length) {
            curChar = version.charAt(currentPos);
            if (curChar != '0' && curChar != '.') {
                return true;
            }
            currentPos++;
        }
        return false;
    }

}
