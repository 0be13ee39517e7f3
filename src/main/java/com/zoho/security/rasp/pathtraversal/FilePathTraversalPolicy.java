/*
 * A path traversal policy: a file path into which the current request put a value that takes the
 * canonical path out of its base directory is an attack. The base is one of ALLOWED_PATHS when the
 * policy lists any, else the directory the program put before the request value.
 */
package com.zoho.security.rasp.pathtraversal;

import com.zoho.security.config.ConfigData;
import com.zoho.security.rasp.RASPConfigurationSchema;
import com.zoho.security.rasp.RASPPolicy;

import java.util.Collection;
import java.util.List;

public class FilePathTraversalPolicy extends RASPPolicy {

    private final List<String> allowedPaths;

    public FilePathTraversalPolicy(ConfigData policyData) {
        super(policyData);
        Collection<String> paths = policyData.get(RASPConfigurationSchema.ALLOWED_PATHS);
        this.allowedPaths = paths != null ? List.copyOf(paths) : List.of();
    }

    public List<String> getAllowedPaths() {
        return allowedPaths;
    }
}
