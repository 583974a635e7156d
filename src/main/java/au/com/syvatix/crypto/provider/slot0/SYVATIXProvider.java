package au.com.syvatix.crypto.provider.slot0;

import au.com.syvatix.crypto.provider.SYVATIXProviderBase;

/**
 * <p>Title: SYVATIX JCE provider for Slot 0</p>
 */
public class SYVATIXProvider
    extends SYVATIXProviderBase {

  public SYVATIXProvider() {
    // Every engine of this provider runs on slot 0.
    super(0);
  }
}
