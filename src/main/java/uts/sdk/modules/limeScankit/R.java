package uts.sdk.modules.limeScankit;

public final class R {

  private R() {}
}
