package com.norravia.thd.activity;

import static org.junit.Assert.assertEquals;

import com.norravia.thd.AppBase;

import org.junit.Test;

public class SmokeTest extends AppBase {
    @Test
    public void logsIn() {
        MainActivity main = login(USER, PASSWORD);
        assertEquals(false, main.isFinishing());
    }
}
