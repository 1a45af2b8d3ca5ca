/*
 * A saved place with an owner account, a name, a description and its geometry as WKT text.
 * UserPlacesAdapter shows Name, with a placeholder when it is empty, and shows Description.
 * NidPlace is the only field without a setter, so the code shown here only reads it.
 */
package com.garmeria.map.contract;

import java.util.UUID;

/**
 * A place saved by a user (GetUserPlace, AddUserPlace). NidPlace is given by the server.
 */
public class UserPlace {

    private UUID NidPlace;
    private String NidAccount;
    private String Name;
    private String Description;
    private String WKT;

    public UUID getNidPlace() {
        return NidPlace;
    }

    public String getNidAccount() {
        return NidAccount;
    }

    public void setNidAccount(String nidAccount) {
        NidAccount = nidAccount;
    }

    public String getName() {
        return Name;
    }

    public void setName(String name) {
        Name = name;
    }

    public String getDescription() {
        return Description;
    }

    public void setDescription(String description) {
        Description = description;
    }

    public String getWKT() {
        return WKT;
    }

    public void setWKT(String WKT) {
        this.WKT = WKT;
    }
}
