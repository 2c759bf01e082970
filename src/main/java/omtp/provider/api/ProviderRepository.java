/*
 * Looks up OMTP provider info by provider id or MCC/MNC, and checks whether a provider entry is
 * valid.
 */
package omtp.provider.api;

import com.dallenia.omtp.provider.OmtpProviderInfo;

import java.util.List;

public interface ProviderRepository {

    List<OmtpProviderInfo> findProviders(String providerId);

    OmtpProviderInfo findProvider(String mccMnc);

    boolean isProviderValid(OmtpProviderInfo omtpProviderInfo);

}
