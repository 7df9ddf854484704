/*
 * Numeric media type codes that the report extras turn into message type strings.
 */
package im.optional;

public class ImConstants {

    /**
     * The media types that ImUtils.addMessageExtras reports.
     */
    public static class MediaType {
        public static final int REPORT_201 = 1;
        /**
         * ImUtilsTest expects this code to report as type 201.
         */
        public static final int REPORT_201_ALT = 2;
        public static final int REPORT_202 = 3;
        public static final int REPORT_203 = 4;
    }
}
