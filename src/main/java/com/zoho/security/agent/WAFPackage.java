/*
 * A piece of the agent's installation reported to the control server (the agent milestone, the
 * trusted CA certificates). A package is described by its data, keyed by NAME plus whatever the
 * package adds; two packages are equal when their data is, which is how a stored description is
 * compared with the current one to decide whether it changed.
 */
package com.zoho.security.agent;

import com.zoho.security.util.format.DataFormat;
import com.zoho.security.util.format.FormatFactory;

import java.util.Objects;

import org.json.JSONObject;

public abstract class WAFPackage {

    public static final String NAME = "NAME";

    public abstract String getName();

    public abstract DataFormat getData(FormatFactory formatter);

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof WAFPackage)) {
            return false;
        }
        // JSONObject.similar compares content regardless of key order.
        return asJSON(this).similar(asJSON((WAFPackage) obj));
    }

    @Override
    public int hashCode() {
        return Objects.hash(getName());
    }

    private static JSONObject asJSON(WAFPackage agentPackage) {
        return (JSONObject) agentPackage.getData(FormatFactory.JSON).getOriginal();
    }
}
