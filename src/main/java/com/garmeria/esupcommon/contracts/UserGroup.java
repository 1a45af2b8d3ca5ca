/*
 * A group from the security service, exposing only its GUID.
 */
package com.garmeria.esupcommon.contracts;

import java.util.UUID;

public class UserGroup {
    private UUID GUID;
    private String Name;

    public UUID getGUID() {
        return GUID;
    }
}
