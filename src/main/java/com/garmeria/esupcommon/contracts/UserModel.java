/*
 * Holds write-only filter values, each set by its own setter. Nothing clears them, so reusing one
 * instance keeps the earlier criteria.
 */
package com.garmeria.esupcommon.contracts;

import java.util.UUID;

/**
 * The user search filter (SearchUsersPaging's pUser). Fields left null are not sent.
 */
public class UserModel {
    private UUID GUID;
    private String DeviceID;
    private String UserName;
    private String FirstName;
    private String LastName;

    /**
     * Uses this. because the parameter has the field's name.
     */
    public void setGUID(UUID GUID) {
        this.GUID = GUID;
    }

    public void setDeviceID(String deviceID) {
        DeviceID = deviceID;
    }

    public void setUserName(String userName) {
        UserName = userName;
    }

    public void setFirstName(String firstName) {
        FirstName = firstName;
    }

    public void setLastName(String lastName) {
        LastName = lastName;
    }
}
