package au.com.syvatix.crypto.provider.slot3;

import au.com.syvatix.crypto.provider.SYVATIXProviderBase;

/**
 * <p>Title: SYVATIX JCE provider for Slot 3</p>
 */
public class SYVATIXProvider
    extends SYVATIXProviderBase {

  public SYVATIXProvider() {
    // Every engine of this provider runs on slot 3.
    super(3);
  }
}
