package com.talnonix.infea;

/**
 * Tab 3's fragment: PFragment with tab number 3.
 */
public class P3Fragment extends PFragment {
    public P3Fragment() {
        super(3);
    }
}
