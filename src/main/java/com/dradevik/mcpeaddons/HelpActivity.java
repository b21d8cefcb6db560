package com.dradevik.mcpeaddons;

/**
 * The help page: the same web page screen as AdflyActivity.
 */
public class HelpActivity extends AdflyActivity {
}
