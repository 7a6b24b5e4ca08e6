package com.zalvovan.profile;

public final class R {
    private R() {
    }
}
