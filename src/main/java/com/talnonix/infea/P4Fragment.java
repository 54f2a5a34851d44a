package com.talnonix.infea;

/**
 * Tab 4's fragment, at C.event_list_host_index, the event list.
 */
public class P4Fragment extends PFragment {
    public P4Fragment() {
        super(4);
    }
}
