/*
 * Checks a disk file access before it happens. For each value of the current request found in the
 * file's path, the canonical path must stay under the base: one of the policy's ALLOWED_PATHS when
 * it lists any, else the directory the program wrote before the value ("/srv/files/" for
 * "/srv/files/" + name). A value that leaves it ("../../etc/passwd") or an absolute path taken
 * whole from the request, with no allowed path to hold it, is a path traversal (HIGH).
 */
package com.zoho.security.rasp.pathtraversal;

import com.zoho.security.agent.ZSecTransaction;
import com.zoho.security.core.attack.AttackMeta;
import com.zoho.security.core.event.WAFOrgEvent;
import com.zoho.security.core.type.DiskFileItem;
import com.zoho.security.rasp.RASPConfiguration;
import com.zoho.security.rasp.RASPUtil;
import com.zoho.security.rasp.RASPValidator;
import com.zoho.security.rasp.error.RASPException;
import com.zoho.security.rasp.error.RASPProtectionErrorCode;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.util.Collection;
import java.util.logging.Level;
import java.util.logging.Logger;

public class FilePathTraversalPolicyValidator extends RASPValidator<FilePathTraversalPolicy> {

    private static final Logger LOGGER = Logger.getLogger(FilePathTraversalPolicyValidator.class.getName());

    private final DiskFileItem diskFileItem;

    public FilePathTraversalPolicyValidator(ZSecTransaction zsecTransaction, Collection<FilePathTraversalPolicy> policies, DiskFileItem diskFileItem, RASPConfiguration raspConfig) {
        super(zsecTransaction, policies, raspConfig);
        this.diskFileItem = diskFileItem;
    }

    @Override
    protected RASPProtectionErrorCode getBlockErrorCode() {
        return RASPProtectionErrorCode.PATH_TRAVERSAL_ATTACK_BLOCKED;
    }

    @Override
    protected void evaluatePolicyBeforeExecution(FilePathTraversalPolicy policy) throws RASPException {
        File file = diskFileItem.getFile();
        String path = file.getPath();
        Path canonical;
        try {
            canonical = file.getCanonicalFile().toPath();
        } catch (IOException e) {
            LOGGER.log(Level.WARNING, "Path traversal check skipped, the path {0} cannot be resolved: {1}", new Object[]{path, e.getMessage()});
            return;
        }
        for (String value : RASPUtil.getUserProvidedValues()) {
            int index = path.indexOf(value);
            if (index < 0) {
                continue;
            }
            boolean absoluteFromRequest = index == 0 && new File(value).isAbsolute() && policy.getAllowedPaths().isEmpty();
            if (absoluteFromRequest || !isUnderBase(policy, path.substring(0, index), canonical)) {
                doActionOnAttackBeforeExecution(policy, newAttack("Path Traversal: request value moves the file out of " + baseName(policy, path.substring(0, index)), AttackMeta.PATH_TRAVERSAL, WAFOrgEvent.SEVERITY_TYPE.HIGH, value));
                return;
            }
        }
    }

    /**
     * The first occurrence of the value gives the widest base, so a path outside it is outside
     * every base the value could have been appended to.
     */
    private boolean isUnderBase(FilePathTraversalPolicy policy, String prefix, Path canonical) {
        if (!policy.getAllowedPaths().isEmpty()) {
            for (String allowed : policy.getAllowedPaths()) {
                if (canonical.startsWith(canonicalOf(new File(allowed)))) {
                    return true;
                }
            }
            return false;
        }
        return canonical.startsWith(canonicalOf(programBase(prefix)));
    }

    /**
     * The directory the program chose: the prefix itself when it ends with a separator, else the
     * prefix's parent. A path the request gave from its start is relative to the working
     * directory, or has no base when it is absolute.
     */
    private static File programBase(String prefix) {
        if (prefix.isEmpty()) {
            return new File(".");
        }
        if (prefix.endsWith(File.separator) || prefix.endsWith("/")) {
            return new File(prefix);
        }
        File parent = new File(prefix).getParentFile();
        return parent != null ? parent : new File(".");
    }

    private static Path canonicalOf(File file) {
        try {
            return file.getCanonicalFile().toPath();
        } catch (IOException e) {
            return file.getAbsoluteFile().toPath().normalize();
        }
    }

    private static String baseName(FilePathTraversalPolicy policy, String prefix) {
        if (!policy.getAllowedPaths().isEmpty()) {
            return "the allowed paths";
        }
        return prefix.isEmpty() ? "the working directory" : programBase(prefix).getPath();
    }

    @Override
    protected void evaluatePolicyAfterExecution(FilePathTraversalPolicy policy) {
    }

    @Override
    protected void evaluatePolicyOnError(FilePathTraversalPolicy policy, Throwable t) {
    }
}
