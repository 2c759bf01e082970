/*
 * Supplies the default provider and decides whether a given provider may be selected.
 */
package omtp.provider.api;

import com.dallenia.omtp.provider.OmtpProviderInfo;

public interface ProviderSelector {

    OmtpProviderInfo getDefaultProvider();

    boolean isSelectable(OmtpProviderInfo omtpProviderInfo);
}
