/*
 * Checks that a code is used at most once: it gives its Telegram id the first time and null after.
 * A code issued with a -1 second lifetime is already null on its first use.
 */
package com.dorredex.data;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

class RegistrationCodeStoreTest {

    @Test
    void aCodeWorksOnceAndNotAfterItExpires() {
        RegistrationCodeStore store = new RegistrationCodeStore();
        String code = store.issue(111, 300);
        assertEquals(111, store.consume(code).telegramId());
        assertNull(store.consume(code));

        String expired = store.issue(222, -1);
        assertNull(store.consume(expired));
    }
}
