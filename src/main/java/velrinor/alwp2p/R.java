package velrinor.alwp2p;

/** Wrapper class for application and library resources. */
public final class R {
  private R() {}

  public static final class string {
    public static final int app_name = 0x7f0e0033;

    private string() {}
  }
}
