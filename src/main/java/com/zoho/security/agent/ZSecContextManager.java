/*
 * Manages each thread's stack of transactions through one shared ZsecContext, created lazily as a
 * ZSecThreadLocalContext; the instance is shared, but each thread sees its own stack. Entry points
 * push a new ZSecTransaction, either after resetting the stack (fresh start) or on top of it
 * (dispatched or nested entry). Exit points pop or discard it. A transaction pushed here must be
 * ended with clear or remove on the same thread, or its entries stay on that thread's stack.
 */
package com.zoho.security.agent;

import com.zoho.security.agent.error.WAFAgentException;
import com.zoho.security.devalarm.ZSecDevAlarm;

import java.util.Deque;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ZSecContextManager {

    private static final Logger LOGGER = Logger.getLogger(ZSecContextManager.class.getName());

    private static ZsecContext context;

    public static ZsecContext getOrCreateThreadLocal() {
        if (context == null) {
            context = new ZSecThreadLocalContext();
        }
        return context;
    }

    /**
     * @param isFreshStart if {@code true}, resets the thread-local context stack before
     *                     pushing a new {@link ZSecTransaction}.<br>
     *                     if {@code false}, the existing stack is kept and the new
     *                     {@link ZSecTransaction} is pushed on top of it.
     */
    public static void startContextAndSetTransaction(AgentBroker agentBroker, boolean isFreshStart, String source) {

        if (isFreshStart) {
            // A non-null top on a fresh start means an earlier entry on this thread was never
            // cleaned up. Each leftover entry is logged from top to bottom before init replaces
            // the stack, and those transactions are dropped without onComplete.
            if (context != null && context.get() != null) {
                Deque<Transaction> stack = ZSecThreadLocalContext.STACK.get();
                LOGGER.log(Level.WARNING, ZSecDevAlarm.getMessage(ZSecDevAlarm.Code.THREAD_LOCAL_LEAK,
                        "Thread-local already present on REQUEST entry. Reinitialising the stack. Stack size: {0}"),
                        stack != null ? stack.size() : 0);
                if (stack != null) {
                    int index = 0;
                    for (Transaction t : stack) {
                        String detail = t instanceof ZSecTransaction ? ((ZSecTransaction) t).getDebugInfo() : String.valueOf(t);
                        LOGGER.log(Level.WARNING, "  Stale transaction [{0}] : {1}", new Object[]{index++, detail});
                    }
                }
            }
            
            getOrCreateThreadLocal().init();
        } else if (context == null || context.get() == null) {
            LOGGER.log(Level.INFO, "No thread-local context on dispatched entry; creating a fresh one.");
        }

        // With a null broker, as passed by startContextWithoutReset, the transaction has no
        // WAFAPITransaction, so completing it does nothing.
        getOrCreateThreadLocal().set(new ZSecTransaction(agentBroker, source));
    }

    public static void startContextAndResetTransaction(AgentBroker agentBroker, String source) {
        startContextAndSetTransaction(agentBroker, true, source);
    }

    public static void startContextWithoutReset(String source) {
        startContextAndSetTransaction(null, false, source);
    }

    public static void init(String source) throws WAFAgentException {
        // Returns early when this thread already has a current transaction, so repeated init calls
        // never stack duplicates.
        if(ZSecTransaction.current() != null) {
            ZSecTransaction existing = ZSecTransaction.current();
            LOGGER.log(Level.WARNING,"Skipping initialization as context already initialized in this thread. Existing transaction : [{0}]",
                    existing != null ? existing.getDebugInfo() : "null");  //No I18N
            return;
        }
        getOrCreateThreadLocal().set(new ZSecTransaction(AgentBroker.getInstance(), source));
        LOGGER.log(Level.FINE, "WAFContext initialized");  //No I18N
    }


    /**
     * Pops and completes the top transaction, then drops this thread's whole stack, logging any
     * entries still left as leaks.
     */
    public static void remove() {
        if(getInstance() != null) {
        	clear();
            getInstance().remove();
        }
    }

    public static void clear() {
        if(getInstance() != null) {
            getInstance().clear();
        }
    }

    public static ZsecContext getInstance() {
        return context;
    }
    
    /**
     * Drops this thread's stack without calling onComplete on any entry.
     */
    public static void clearWithoutCompletion() {
        if(getInstance() != null) {
            getInstance().remove();
        }
    }

    /**
     * Completes the API transaction but leaves the stack in place; any Throwable from completion
     * is logged and swallowed.
     */
    public static void completeWithoutClear(WAFAPITransaction apiTransaction) {
        try {
            if (apiTransaction != null) {
                apiTransaction.completed();
            }
        } catch (Throwable e) {
            LOGGER.log(Level.SEVERE, "Exception occured while completing transaction", e); //No I18N
        }
    }

    public static void setContext(WAFAPITransaction apiTransaction, String source) {
        getOrCreateThreadLocal().set(new ZSecTransaction(apiTransaction, source));
    }

    public static void setContext(Transaction zsecTransaction) {
        getOrCreateThreadLocal().set(zsecTransaction);
    }

}
