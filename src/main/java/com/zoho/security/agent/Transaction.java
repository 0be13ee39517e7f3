/*
 * One entry of a thread's transaction stack (see ZsecContext). onComplete is called once, when the
 * entry is popped, to finish whatever the entry tracked for its request.
 */
package com.zoho.security.agent;

public interface Transaction {

    void onComplete();
}
