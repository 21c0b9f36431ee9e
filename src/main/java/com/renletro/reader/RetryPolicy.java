/*
 * Decides, one attempt at a time, whether to retry; true means try again.
 */
package com.renletro.reader;

/**
 * Asked with the number of the next attempt; false ends the retries.
 */
public interface RetryPolicy {
    boolean tryAgain(int attempt);
}
