/*
 * Holds static checks on references between declarations: whether a referenced name is declared,
 * and whether a string has the form of a component name.
 */
package com.zoho.security.apisecurity.util;

import com.zoho.security.apisecurity.error.APIContractErrorCode;
import com.zoho.security.apisecurity.error.APISecConfigInitializationException;

import java.util.Set;

/**
 * Referential checks shared by every declaration that names another declaration.
 */
public final class APIContractReferenceUtil {

    private APIContractReferenceUtil() {
        // utility class
    }

    /**
     * Refuses a name that does not resolve in the registry it names.
     *
     * <p>{@code null} is not an error, as the referencing property is optional.</p>
     *
     * @param declared
     *            the names which resolve in the registry
     * @param name
     *            the name to check, possibly {@code null}
     * @param registry
     *            the name of the registry, for the diagnostic
     * @throws APISecConfigInitializationException
     *             when the name is present and not declared
     */
    public static void requireDeclared(final Set<String> declared, final String name, final String registry)
            throws APISecConfigInitializationException {
        // The lookup relies on the given set's `contains`, so matching is exactly as that set
        // defines it.
        if (name != null && !declared.contains(name)) {
            throw new APISecConfigInitializationException(APIContractErrorCode.INVALID_VALUE,
                    "Reference '" + name + "' does not resolve in the " + registry + " registry");
        }
    }

    /**
     * Whether the name is non-null and made only of letters, digits, '.', '-' and '_'.
     */
    public static boolean isComponentName(final String name) {
        // The `+` quantifier rejects an empty string; for example, `order-v1.2_x` matches, while
        // `a b` or `a/b` do not.
        return name != null && name.matches("[a-zA-Z0-9.\\-_]+");
    }
}
