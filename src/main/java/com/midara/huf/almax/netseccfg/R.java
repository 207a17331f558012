package com.midara.huf.almax.netseccfg;

public final class R {
    private R () {
    }
}
