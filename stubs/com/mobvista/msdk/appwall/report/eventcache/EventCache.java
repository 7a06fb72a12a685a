/* Plain stand-in for the Mobvista SDK (com.mobvista.msdk), which hosts the app wall: not the real SDK. */
package com.mobvista.msdk.appwall.report.eventcache;

import com.mobvista.msdk.base.utils.LogUtil;

import java.util.ArrayList;
import java.util.List;

/** Keeps the wall's event records in memory (logged as they come). */
public class EventCache {
    private final List<EventRecord> records = new ArrayList<>();
    private EventCacheCollector collector;

    public void setCollector(EventCacheCollector collector) {
        this.collector = collector;
    }

    public void addRecord(EventRecord record) {
        records.add(record);
        LogUtil.d("MVReport", "event " + record);
    }
}
