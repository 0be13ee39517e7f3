/*
 * Immutable value for a configured module: an identifier plus the ordered, de-duplicated
 * sub-module identifiers its Builder collected.
 */
package com.zoho.security.apisecurity.core;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * A configured API module: its identifier and the sub-module identifiers it
 * declares.
 */
public final class Module {

    private final String id;
    private final Set<String> subModules;

    private Module(Builder builder) {
        this.id = builder.id;
        // An empty set shares the empty singleton; otherwise a copy is wrapped read-only, so later
        // builder calls never reach the built module.
        this.subModules = builder.subModules.isEmpty() ? Collections.<String>emptySet()
            : Collections.unmodifiableSet(new LinkedHashSet<>(builder.subModules));
    }

    /** @return a new {@link Builder} */
    public static Builder builder() {
        return new Builder();
    }

    /** @return the module identifier */
    public String getId() {
        return id;
    }

    /** @return the sub-module identifiers the module declares */
    public Set<String> getSubModules() {
        return subModules;
    }

    /** @return a short human-readable summary */
    @Override
    public String toString() {
        // Example: id m with sub-modules a and b prints as m[a, b]; with none, it prints just m.
        return subModules.isEmpty() ? id : id + subModules;
    }

    /** Builder for {@link Module}. */
    public static final class Builder {
        /**
         * build does not check the identifier, so a module can carry a null id.
         */
        private String id;
        private final Set<String> subModules = new LinkedHashSet<>();

        /** Sets the module identifier. */
        public Builder id(String val) {
            this.id = val;
            return this;
        }

        /** Adds one sub-module identifier; null or empty values are ignored. */
        public Builder subModule(String val) {
            // The LinkedHashSet drops a duplicate and keeps the first insertion position.
            if(val != null && !val.isEmpty()) {
                subModules.add(val);
            }
            return this;
        }

        /** @return an immutable {@link Module} assembled from this builder */
        public Module build() {
            return new Module(this);
        }
    }
}
