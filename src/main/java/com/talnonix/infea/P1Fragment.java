package com.talnonix.infea;

/**
 * Tab 1's fragment: PFragment with tab number 1.
 */
public class P1Fragment extends PFragment {
    public P1Fragment() {
        super(1);
    }
}
