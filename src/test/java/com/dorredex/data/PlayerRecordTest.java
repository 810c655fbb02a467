/*
 * Checks how expiry is judged: a session stored with -1 hours is already past and gives 0 hours.
 * One stored with 12 hours reads 11 after 2 ms, so remaining hours round down. An unknown
 * fingerprint also gives 0.
 */
package com.dorredex.data;

import java.util.UUID;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class PlayerRecordTest {

    @Test
    void anExpiredSessionIsNotValidAndHasNoHoursLeft() throws InterruptedException {
        PlayerRecord record = new PlayerRecord(UUID.randomUUID(), 111);
        record.putSession("old", -1);
        record.putSession("new", 12);
        Thread.sleep(2);
        assertEquals(0, record.remainingHours("old"));
        assertFalse(record.hasValidSession("old"));
        assertTrue(record.hasValidSession("new"));
        assertEquals(11, record.remainingHours("new"));
        assertEquals(0, record.remainingHours("unknown"));
    }
}
