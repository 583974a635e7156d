package au.com.syvatix.crypto.provider.slot1;

import au.com.syvatix.crypto.provider.SYVATIXProviderBase;

/**
 * <p>Title: SYVATIX JCE provider for Slot 1</p>
 */
public class SYVATIXProvider
    extends SYVATIXProviderBase {

  public SYVATIXProvider() {
    // Every engine of this provider runs on slot 1.
    super(1);
  }
}
