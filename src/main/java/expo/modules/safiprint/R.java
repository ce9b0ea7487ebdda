package expo.modules.safiprint;

public final class R {
  private R() {}
}
