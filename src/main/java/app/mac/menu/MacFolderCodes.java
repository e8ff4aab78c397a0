/*
 * Shared constants for locating standard folders: short domain codes that choose which set of
 * folders to search, and int folder type codes that name the kind of folder.
 */
package app.mac.menu;

public interface MacFolderCodes {

    // Folder domains
    public static final short SYSTEM_DOMAIN = -32766;
    public static final short USER_DOMAIN = -32763;
    public static final short CLASSIC_DOMAIN = -32762;

    // Four-character folder type codes
    public static final int SYSTEM_FOLDER_TYPE = 1835098995;
    public static final int DESKTOP_FOLDER_TYPE = 1684370283;
    public static final int TRASH_FOLDER_TYPE = 1953657704;
    public static final int PREFERENCES_FOLDER_TYPE = 1886545254;
    public static final int FLNT_FOLDER_TYPE = 1718382196;
    public static final int TEMPORARY_FOLDER_TYPE = 1952804208;
    public static final int APPLICATION_SUPPORT_FOLDER_TYPE = 1634956656;
    public static final int CACHED_DATA_FOLDER_TYPE = 1667326824;
    public static final int APPLICATIONS_FOLDER_TYPE = 1634758771;
    public static final int DOCUMENTS_FOLDER_TYPE = 1685021555;
    /**
     * This value is negative only because the top bit of the packed int is set; it is still an
     * ordinary folder type code.
     */
    public static final int HELP_FOLDER_TYPE = -999789456;
    public static final int FAVORITES_FOLDER_TYPE = 1717663347;

}
