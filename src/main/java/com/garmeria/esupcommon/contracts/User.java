package com.garmeria.esupcommon.contracts;

import java.util.List;
import java.util.UUID;

/**
 * A user of the security service. Copies made from JSON are equal when their GUIDs are.
 */
public class User {
    private UUID GUID;
    private String UserName;
    private String FirstName;
    private String LastName;
    private String AllowDomains;
    private List<UserGroup> Groups;
    private byte[] UserImage;
    private byte[] UserSignature;
    private byte[] UserHand;

    public UUID getGUID() {
        return GUID;
    }

    public String getUserName() {
        return UserName;
    }

    /** First name, then last name. */
    public String getFullName() {
        return join(FirstName, LastName);
    }

    /** Last name first, for sorting by it. */
    public String getFullNameLastFirst() {
        return join(LastName, FirstName);
    }

    /** The comma-separated domain codes the user may see. */
    public String getAllowDomains() {
        return AllowDomains;
    }

    public List<UserGroup> getGroups() {
        return Groups;
    }

    private static String join(String first, String second) {
        return ((first == null ? "" : first) + " " + (second == null ? "" : second)).trim();
    }

    @Override
    public int hashCode() {
        return GUID == null ? 0 : GUID.hashCode();
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof User))
            return false;
        User that = (User) o;
        return GUID == null ? that.GUID == null : GUID.equals(that.GUID);
    }
}
