package au.com.syvatix.crypto.provider.slot2;

import au.com.syvatix.crypto.provider.SYVATIXProviderBase;

/**
 * <p>Title: SYVATIX JCE provider for Slot 2</p>
 */
public class SYVATIXProvider
    extends SYVATIXProviderBase {

  public SYVATIXProvider() {
    // Every engine of this provider runs on slot 2.
    super(2);
  }
}
