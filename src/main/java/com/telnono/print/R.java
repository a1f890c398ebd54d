package com.telnono.print;

public final class R {
    private R() {}
}
