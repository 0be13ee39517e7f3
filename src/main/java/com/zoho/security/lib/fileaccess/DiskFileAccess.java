/*
 * Records access to a disk file item for the runtime checks and for API resource tracking. The
 * constructor registers a path traversal validator factory with the base class and keeps the item.
 * When tracking runs, the item yields a canonical-path resource tagged with its access type, and
 * that resource is added to the API record. An I/O failure while resolving the path is logged, and
 * the access then goes unrecorded.
 */
package com.zoho.security.lib.fileaccess;

import com.zoho.security.agent.ZSecTransaction;
import com.zoho.security.agent.resource.DiskFileResource;
import com.zoho.security.api.WAFAppAPI;
import com.zoho.security.api.resourceaccess.DiskFileResourceAccess;
import com.zoho.security.core.type.DiskFileItem;
import com.zoho.security.core.type.def.DiskFileDefinition;
import com.zoho.security.lib.ResourceAccess;
import com.zoho.security.lib.error.CallException;
import com.zoho.security.rasp.RASPConfiguration;
import com.zoho.security.rasp.RASPValidator;
import com.zoho.security.rasp.pathtraversal.FilePathTraversalPolicy;
import com.zoho.security.rasp.pathtraversal.FilePathTraversalPolicyValidator;

import java.io.IOException;
import java.util.Collection;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Tracks the access to the DiskFileItem
 */
public class DiskFileAccess extends ResourceAccess<DiskFileItem> {

    /**
     * Records go to the logger named after RASPValidator, so they appear under that logger's name
     * rather than this class's.
     */
    private static final Logger LOGGER = Logger.getLogger(RASPValidator.class.getName());
    private DiskFileItem diskFileItem;

    public DiskFileAccess(DiskFileItem diskFileItem) throws CallException {
        super(diskFileItem, DiskFileAccess::getRASPPolicyValidator);
        this.diskFileItem = diskFileItem;
    }

    /**
     * {@inheritDoc}
     * 
     */
    @Override
    protected void trackAPIResourceAccess(WAFAppAPI appAPI) {
        try {
            // Canonicalising resolves relative segments and links, so two spellings of one path
            // are recorded as the same resource; this step is what can throw IOException.
            DiskFileResource fileResource = new DiskFileResource(diskFileItem.getFile().getCanonicalFile());
            DiskFileDefinition.ACCESS_TYPE accessType = diskFileItem.getAccessType();
            // Each flag is set from the single access type. An UPDATE item gives create false,
            // read false and update true, and the fourth flag is always false here.
            DiskFileResourceAccess fileResourceAccess = new DiskFileResourceAccess(fileResource, accessType == DiskFileDefinition.ACCESS_TYPE.CREATE, accessType == DiskFileDefinition.ACCESS_TYPE.READ, accessType == DiskFileDefinition.ACCESS_TYPE.UPDATE, false);
            appAPI.addDiskFileResourceAccess(fileResourceAccess);
        } catch (IOException e) {
            LOGGER.log(Level.SEVERE, "Exception:{0} occurred while tracking the API resource access", e);
        }
    }
    /**
     * Returns null when no path traversal policy collection is configured.
     */
    private static FilePathTraversalPolicyValidator getRASPPolicyValidator(RASPConfiguration raspConfiguration, DiskFileItem diskFile, ZSecTransaction zsecTransaction) {
        Collection<FilePathTraversalPolicy> policies = raspConfiguration.getFilePathTraversalPolicies();
        if(policies != null) {
            return new FilePathTraversalPolicyValidator(zsecTransaction, policies, diskFile, raspConfiguration);
        }
        return null;
    }
}
