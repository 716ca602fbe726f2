package com.dormevex.ads_stub;

public final class R {
  private R() {
  }
}
