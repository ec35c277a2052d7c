/*
 * Holds the status fields shared by MDM responses, which Gson fills by reflection on the private
 * fields, and subclasses such as ResolveInternalIdsDto and ResumeAppStateDto add their payload
 * beside them. Only the status code, the success flag and the message have getters, while
 * timestamp, type and mdmVersion show up only in toString.
 */
package com.branetro.network.mdmapi.dto;

import com.google.gson.annotations.SerializedName;

public abstract class BaseResponseDto
{
    private int statusCode;
    private String timestamp;
    private boolean success;
    private String type;
    /**
     * The JSON key is mdm_version, and every other field here is matched by its own name.
     */
    @SerializedName("mdm_version")
    private String mdmVersion;
    private String message;

    public int getStatusCode()
    {
        return statusCode;
    }

    /**
     * A response with no success key leaves this false, the default for a boolean field.
     */
    public boolean isSuccessful()
    {
        return success;
    }

    public String getMessage()
    {
        return message;
    }

    @Override
    public String toString()
    {
        return "BaseResponseDto{" +
                "statusCode=" + statusCode +
                ", timestamp='" + timestamp + '\'' +
                ", success=" + success +
                ", type='" + type + '\'' +
                ", mdmVersion='" + mdmVersion + '\'' +
                ", message='" + message + '\'' +
                '}';
    }
}
