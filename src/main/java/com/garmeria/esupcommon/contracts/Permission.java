/*
 * Pairs a server resource with an authorization flag, and neither class has setters. The nested
 * Resource exposes its GUID, name and path.
 */
package com.garmeria.esupcommon.contracts;

import java.util.UUID;

/**
 * One entry of GetUserResourcePermissionsWithParent: a resource and whether the user may use it.
 */
public class Permission {
    private Resource Resource;
    private boolean Authorized;

    public Resource getResource() {
        return Resource;
    }

    public boolean isAuthorized() {
        return Authorized;
    }

    /**
     * NodeLevel and ResourceType have no getters here.
     */
    public static class Resource {
        private UUID GUID;
        private String Name;
        private String ResourcePath;
        private int NodeLevel;
        private int ResourceType;

        public UUID getGUID() {
            return GUID;
        }

        public String getName() {
            return Name;
        }

        public String getResourcePath() {
            return ResourcePath;
        }
    }
}
