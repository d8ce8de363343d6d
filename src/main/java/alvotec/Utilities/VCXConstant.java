/*
 * Holds mode and role strings and the tag that log capture filters on.
 */
package alvotec.Utilities;

public class VCXConstant {

    public static final String groupMode = "group";
    public static final String lectureMode = "lecture";
    public static final String Participant = "participant";
    public static final String Moderator = "moderator";
    public static String LogId;


}
