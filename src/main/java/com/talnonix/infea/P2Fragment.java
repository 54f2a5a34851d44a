package com.talnonix.infea;

/**
 * Tab 2's fragment: PFragment with tab number 2.
 */
public class P2Fragment extends PFragment {
    public P2Fragment() {
        super(2);
    }
}
