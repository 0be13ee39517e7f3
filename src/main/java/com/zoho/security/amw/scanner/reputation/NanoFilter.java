/*
 * A group of filters answering as one: a key is contained when any filter of the group contains
 * it. The TIP agent loads each file-hash dataset file as one BloomFilter and wraps it here.
 */
package com.zoho.security.amw.scanner.reputation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class NanoFilter {

    private volatile List<Filter> filters = Collections.emptyList();

    public void setFilters(List<? extends Filter> filters) {
        this.filters = Collections.unmodifiableList(new ArrayList<>(filters));
    }

    public boolean contains(String key) {
        for (Filter filter : filters) {
            if (filter.contains(key)) {
                return true;
            }
        }
        return false;
    }
}
