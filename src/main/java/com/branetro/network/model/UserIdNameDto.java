/*
 * Pairs a member id with a name object, and the class is serializable and works in hash-based
 * collections. Equality and hashing look only at the id, and the display name comes from the
 * nested MemberNameDto.
 */
package com.branetro.network.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Object returned as:
 *     "input":{
 *          "id":"...",
 *          "name":{"firstName":"...","lastName":"..."}
 */
public class UserIdNameDto implements Serializable
{
    @SerializedName("id")
    public String id;

    @SerializedName("name")
    public MemberNameDto name;

    public UserIdNameDto( final String id, final MemberNameDto name )
    {
        this.id = id;
        this.name = name;
    }

    public UserIdNameDto( final String id, final String firstname, final String lastname )
    {
        this.id = id;
        this.name = new MemberNameDto( firstname, lastname );
    }

    public String getDisplayName()
    {
        // Throws NullPointerException when name is null, for example when the JSON has no name
        // key.
        return name.getDisplayName();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Compares exact classes, so a subclass instance never equals a UserIdNameDto.
        if (o == null || UserIdNameDto.class != o.getClass()) return false;

        UserIdNameDto that = (UserIdNameDto) o;

        // Two entries with the same id but different names are equal, and hashCode matches this by
        // hashing only id, with 0 for a null id.
        return id != null ? id.equals(that.id) : that.id == null;

    }

    @Override
    public int hashCode() {
        return id != null ? id.hashCode() : 0;
    }
}
