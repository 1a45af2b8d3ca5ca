package com.garmeria.common.safaresource;

/**
 * A resource of the security service as SafaResourceController sends it: its GUID and name.
 */
public class SafaResource {
    public enum ResourceType { PARENT, CHILD }

    private String GUID;
    private String name;

    public SafaResource(String GUID, String name) {
        this.GUID = GUID;
        this.name = name;
    }

    public String getGUID() {
        return GUID;
    }

    public String getName() {
        return name;
    }
}
