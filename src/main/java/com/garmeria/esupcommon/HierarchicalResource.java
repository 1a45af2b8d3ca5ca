/*
 * Gson-mapped resource tree. ReadResourceFromJson parses one JSON object into Id, Name, Path and
 * nested Children, logs the Id or "error", and returns the result, which may be null.
 */
package com.garmeria.esupcommon;

import android.support.annotation.Nullable;
import android.util.Log;

import com.google.gson.Gson;

import java.util.UUID;

public class HierarchicalResource
{
    public UUID Id;
    public String Name;
    public String Path;
    public HierarchicalResource[] Children;

    @Nullable
    public static HierarchicalResource ReadResourceFromJson(String jsonRes)
    {
        Gson gson = new Gson();
        HierarchicalResource res = gson.fromJson(jsonRes, HierarchicalResource.class);

        Log.d("ReadResourceFromJson", (res != null && res.Id != null) ? res.Id.toString() : "error");

        return res;
    }
}
