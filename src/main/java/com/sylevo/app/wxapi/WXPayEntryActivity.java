/*
 * Also empty; it gets its behaviour wholly from the same-package EntryActivity.
 */
package com.sylevo.app.wxapi;

public class WXPayEntryActivity extends EntryActivity {
}
