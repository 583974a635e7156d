package au.com.syvatix.crypto.provider.slot10;

import au.com.syvatix.crypto.provider.SYVATIXProviderBase;

/**
 * <p>Title: SYVATIX JCE provider for Slot 10</p>
 */
public class SYVATIXProvider
    extends SYVATIXProviderBase {

  public SYVATIXProvider() {
    // Every engine of this provider runs on slot 10.
    super(10);
  }
}
